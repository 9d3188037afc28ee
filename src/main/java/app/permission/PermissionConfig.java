package app.permission;

/**
 * Helper is responsible to provide proper
 * permissions undr various circumstances
 */
interface PermissionConfig {

    /**
     * Each getter returns the permissions checked and requested together for one stage.
     */
    String[] getStartupPermissions();

    String[] getLoginPermissions();

    String[] getSyncPermissions();
}
