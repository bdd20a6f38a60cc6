/*
 * Supplies MessageDatabaseManager objects from DatabaseModule. get() routes the stored module
 * through the static provide method, so the module method runs again on each request and its
 * result is checked before being returned.
 */
package com.talvotra.di.modules;

import com.talvotra.controllers.MessageDatabaseManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class DatabaseModule_ProvideMessageDatabaseManagerFactory implements Factory<MessageDatabaseManager> {
  private final DatabaseModule module;

  public DatabaseModule_ProvideMessageDatabaseManagerFactory(DatabaseModule module) {
    this.module = module;
  }

  @Override
  public MessageDatabaseManager get() {
    return provideMessageDatabaseManager(module);
  }

  public static DatabaseModule_ProvideMessageDatabaseManagerFactory create(DatabaseModule module) {
    return new DatabaseModule_ProvideMessageDatabaseManagerFactory(module);
  }

  /**
   * This is static so it works on any DatabaseModule. A null result becomes a NullPointerException
   * rather than a null dependency.
   */
  public static MessageDatabaseManager provideMessageDatabaseManager(DatabaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideMessageDatabaseManager());
  }
}
