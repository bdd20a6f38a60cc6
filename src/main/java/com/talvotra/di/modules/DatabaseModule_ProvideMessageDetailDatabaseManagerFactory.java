/*
 * Supplies MessageDetailDatabaseManager objects from DatabaseModule. The factory only keeps the
 * module passed at construction. Every get() call reaches the module's provide method again
 * through the static helper below, with no caching in this class.
 */
package com.talvotra.di.modules;

import com.talvotra.controllers.MessageDetailDatabaseManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class DatabaseModule_ProvideMessageDetailDatabaseManagerFactory implements Factory<MessageDetailDatabaseManager> {
  private final DatabaseModule module;

  public DatabaseModule_ProvideMessageDetailDatabaseManagerFactory(DatabaseModule module) {
    this.module = module;
  }

  @Override
  public MessageDetailDatabaseManager get() {
    return provideMessageDetailDatabaseManager(module);
  }

  public static DatabaseModule_ProvideMessageDetailDatabaseManagerFactory create(
      DatabaseModule module) {
    return new DatabaseModule_ProvideMessageDetailDatabaseManagerFactory(module);
  }

  /**
   * The module's result is checked for null before being handed back. A null fails immediately
   * with NullPointerException instead of surfacing later in a consumer.
   */
  public static MessageDetailDatabaseManager provideMessageDetailDatabaseManager(
      DatabaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideMessageDetailDatabaseManager());
  }
}
