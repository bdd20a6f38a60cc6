/*
 * Supplies MessageStatusDatabaseManager objects from DatabaseModule. create() and the constructor
 * only store the module. Each get() call invokes the module's provide method once, through the
 * static helper, and returns its checked result.
 */
package com.talvotra.di.modules;

import com.talvotra.controllers.MessageStatusDatabaseManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class DatabaseModule_ProvideMessageStatusDatabaseManagerFactory implements Factory<MessageStatusDatabaseManager> {
  private final DatabaseModule module;

  public DatabaseModule_ProvideMessageStatusDatabaseManagerFactory(DatabaseModule module) {
    this.module = module;
  }

  @Override
  public MessageStatusDatabaseManager get() {
    return provideMessageStatusDatabaseManager(module);
  }

  public static DatabaseModule_ProvideMessageStatusDatabaseManagerFactory create(
      DatabaseModule module) {
    return new DatabaseModule_ProvideMessageStatusDatabaseManagerFactory(module);
  }

  /**
   * This is static so callers holding a module can use it without a factory. A null from
   * DatabaseModule throws NullPointerException, so a missing manager is reported where it was
   * provided.
   */
  public static MessageStatusDatabaseManager provideMessageStatusDatabaseManager(
      DatabaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideMessageStatusDatabaseManager());
  }
}
