/*
 * Supplies RecentChatDatabaseManager objects from DatabaseModule. get() hands the stored module to
 * the static provide method, so every request calls the module again. No instance is kept between
 * calls.
 */
package com.talvotra.di.modules;

import com.talvotra.controllers.RecentChatDatabaseManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class DatabaseModule_ProvideRecentChatDatabaseManagerFactory implements Factory<RecentChatDatabaseManager> {
  private final DatabaseModule module;

  public DatabaseModule_ProvideRecentChatDatabaseManagerFactory(DatabaseModule module) {
    this.module = module;
  }

  @Override
  public RecentChatDatabaseManager get() {
    return provideRecentChatDatabaseManager(module);
  }

  public static DatabaseModule_ProvideRecentChatDatabaseManagerFactory create(
      DatabaseModule module) {
    return new DatabaseModule_ProvideRecentChatDatabaseManagerFactory(module);
  }

  /**
   * The null check makes a module that returns null fail with NullPointerException at this point.
   * Consumers are never injected with null.
   */
  public static RecentChatDatabaseManager provideRecentChatDatabaseManager(DatabaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideRecentChatDatabaseManager());
  }
}
