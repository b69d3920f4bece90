/*
 * A task run once per node pack, which it receives to read or fill.
 */
package valvadex.agent.counter;

import valvadex.lang.pack.KubeNodePack;

public interface ICounterTask {
	void process(KubeNodePack nodePack);
}
