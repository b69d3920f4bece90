/*
 * Declares an empty class with no fields or methods.
 */
package valvadex.agent.model;

public class NodeDiskStats {
}
