/*
 * Supplies OfflineReceiptDatabaseManager objects from DatabaseModule. The factory holds only the
 * module. Each get() call goes through the static provide method, which invokes the module anew
 * and checks the result for null before returning it.
 */
package com.talvotra.di.modules;

import com.talvotra.controllers.OfflineReceiptDatabaseManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class DatabaseModule_ProvideOfflineReceiptDatabaseManagerFactory implements Factory<OfflineReceiptDatabaseManager> {
  private final DatabaseModule module;

  public DatabaseModule_ProvideOfflineReceiptDatabaseManagerFactory(DatabaseModule module) {
    this.module = module;
  }

  @Override
  public OfflineReceiptDatabaseManager get() {
    return provideOfflineReceiptDatabaseManager(module);
  }

  public static DatabaseModule_ProvideOfflineReceiptDatabaseManagerFactory create(
      DatabaseModule module) {
    return new DatabaseModule_ProvideOfflineReceiptDatabaseManagerFactory(module);
  }

  /**
   * This is static so it works without a factory instance. A null result from the module is turned
   * into a NullPointerException instead of being passed on.
   */
  public static OfflineReceiptDatabaseManager provideOfflineReceiptDatabaseManager(
      DatabaseModule instance) {
    return Preconditions.checkNotNullFromProvides(instance.provideOfflineReceiptDatabaseManager());
  }
}
