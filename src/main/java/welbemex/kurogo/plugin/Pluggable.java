/*
 * Declares an empty marker interface with no methods.
 */
package welbemex.kurogo.plugin;

public interface Pluggable {
}
