/*
 * Supplies RosterDatabaseManager objects from DatabaseModule. get() delegates to the static
 * provide method with the stored module, so the module's method runs on each request and its
 * result is null-checked.
 */
package com.talvotra.di.modules;

import com.talvotra.controllers.RosterDatabaseManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class DatabaseModule_ProvideRosterDatabaseManagerFactory implements Factory<RosterDatabaseManager> {
  private final DatabaseModule module;

  public DatabaseModule_ProvideRosterDatabaseManagerFactory(DatabaseModule module) {
    this.module = module;
  }

  @Override
  public RosterDatabaseManager get() {
    return provideRosterDatabaseManager(module);
  }

  public static DatabaseModule_ProvideRosterDatabaseManagerFactory create(DatabaseModule module) {
    return new DatabaseModule_ProvideRosterDatabaseManagerFactory(module);
  }

  /**
   * This is static so callers holding a DatabaseModule can use it directly. A null result throws
   * NullPointerException instead of being returned.
   */
  public static RosterDatabaseManager provideRosterDatabaseManager(DatabaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideRosterDatabaseManager());
  }
}
