/*
 * Supplies OfflineActionDatabaseManager objects from DatabaseModule. The stored module is the only
 * state. get() forwards to the static provide method on every request, so whatever the module
 * returns each time, after the null check, is what consumers receive.
 */
package com.talvotra.di.modules;

import com.talvotra.controllers.OfflineActionDatabaseManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class DatabaseModule_ProvideOfflineActionDatabaseManagerFactory implements Factory<OfflineActionDatabaseManager> {
  private final DatabaseModule module;

  public DatabaseModule_ProvideOfflineActionDatabaseManagerFactory(DatabaseModule module) {
    this.module = module;
  }

  @Override
  public OfflineActionDatabaseManager get() {
    return provideOfflineActionDatabaseManager(module);
  }

  public static DatabaseModule_ProvideOfflineActionDatabaseManagerFactory create(
      DatabaseModule module) {
    return new DatabaseModule_ProvideOfflineActionDatabaseManagerFactory(module);
  }

  /**
   * A null from the module throws NullPointerException here. Callers therefore always get either a
   * non-null manager or an exception.
   */
  public static OfflineActionDatabaseManager provideOfflineActionDatabaseManager(
      DatabaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideOfflineActionDatabaseManager());
  }
}
