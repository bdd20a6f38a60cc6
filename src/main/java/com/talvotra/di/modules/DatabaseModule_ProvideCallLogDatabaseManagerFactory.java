/*
 * Supplies CallLogDatabaseManager objects by delegating to DatabaseModule. get() passes the stored
 * module to the static provide method, which calls the module afresh each time because this
 * factory keeps no instance of its own.
 */
package com.talvotra.di.modules;

import com.talvotra.controllers.CallLogDatabaseManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class DatabaseModule_ProvideCallLogDatabaseManagerFactory implements Factory<CallLogDatabaseManager> {
  private final DatabaseModule module;

  public DatabaseModule_ProvideCallLogDatabaseManagerFactory(DatabaseModule module) {
    this.module = module;
  }

  @Override
  public CallLogDatabaseManager get() {
    return provideCallLogDatabaseManager(module);
  }

  public static DatabaseModule_ProvideCallLogDatabaseManagerFactory create(DatabaseModule module) {
    return new DatabaseModule_ProvideCallLogDatabaseManagerFactory(module);
  }

  /**
   * This is static so callers holding a DatabaseModule can use it without a factory. A null from
   * the module raises NullPointerException here, so consumers never receive null.
   */
  public static CallLogDatabaseManager provideCallLogDatabaseManager(DatabaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideCallLogDatabaseManager());
  }
}
