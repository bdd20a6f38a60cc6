/*
 * Supplies VcardDatabaseManager objects from DatabaseModule. get() passes the stored module to the
 * static provide method, which calls the module on every request because nothing is cached here.
 */
package com.talvotra.di.modules;

import com.talvotra.controllers.VcardDatabaseManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class DatabaseModule_ProvideVcardDatabaseManagerFactory implements Factory<VcardDatabaseManager> {
  private final DatabaseModule module;

  public DatabaseModule_ProvideVcardDatabaseManagerFactory(DatabaseModule module) {
    this.module = module;
  }

  @Override
  public VcardDatabaseManager get() {
    return provideVcardDatabaseManager(module);
  }

  public static DatabaseModule_ProvideVcardDatabaseManagerFactory create(DatabaseModule module) {
    return new DatabaseModule_ProvideVcardDatabaseManagerFactory(module);
  }

  /**
   * A null from the module throws NullPointerException here, so callers get either a manager or an
   * immediate failure.
   */
  public static VcardDatabaseManager provideVcardDatabaseManager(DatabaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideVcardDatabaseManager());
  }
}
