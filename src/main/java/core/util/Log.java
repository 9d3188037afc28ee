package core.util;

/**
 * The name the app, core and editor code log under: the same logger as
 * {@link sync.service.log.Log}, whose static methods and settings this class shares.
 */
public class Log extends sync.service.log.Log {
}
