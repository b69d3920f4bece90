/*
 * Eleven float readings of a Linux CPU, written as one map by field name.
 */
package valvadex.lang.pack.sm;

public class CpuLinux extends Cpu {
	public float usr;
	public float sys;
	public float idle;
	public float nice;
	public float irq;
	public float softirq;
	public float steal;
	public float iowait;
	public float load1;
	public float load5;
	public float load15;
}
