/*
 * Supplies GroupUserDatabaseManager objects through DatabaseModule's group-broadcast provide
 * method. The returned type differs from the method name, so lookups by type find this factory
 * under GroupUserDatabaseManager. get() calls the module again on every request.
 */
package com.talvotra.di.modules;

import com.talvotra.controllers.GroupUserDatabaseManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class DatabaseModule_ProvideGroupBroadcastDatabaseManagerFactory implements Factory<GroupUserDatabaseManager> {
  private final DatabaseModule module;

  public DatabaseModule_ProvideGroupBroadcastDatabaseManagerFactory(DatabaseModule module) {
    this.module = module;
  }

  @Override
  public GroupUserDatabaseManager get() {
    return provideGroupBroadcastDatabaseManager(module);
  }

  public static DatabaseModule_ProvideGroupBroadcastDatabaseManagerFactory create(
      DatabaseModule module) {
    return new DatabaseModule_ProvideGroupBroadcastDatabaseManagerFactory(module);
  }

  /**
   * This can be called without a factory instance. If the module returns null,
   * checkNotNullFromProvides throws NullPointerException.
   */
  public static GroupUserDatabaseManager provideGroupBroadcastDatabaseManager(
      DatabaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideGroupBroadcastDatabaseManager());
  }
}
