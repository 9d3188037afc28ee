package app.permission;

/**
 * The default permission lists of PermissionModel. No list of its own is known, so it asks for
 * the same permissions as PermissionConfigMobitel.
 */
class PermissionConfigKeep extends PermissionConfigMobitel {
}
