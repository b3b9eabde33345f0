/*
 * Each migrator makes one call that rewrites its action's parameter groups in place.
 */
package kd.ai.gai.core.flow.param.legacy;

/**
 * Moves the parameters an older-format action keeps as Var/VarMapper lists into its parameter
 * definition groups (see LegacyMigrationHelper.migrateNode).
 */
public interface IMigrateAction {

    void migrateParams();
}
