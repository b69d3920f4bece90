/*
 * Empty base type for CPU readings, used by SMBasePack's cores and cpu.
 */
package valvadex.lang.pack.sm;

public class Cpu {
}
