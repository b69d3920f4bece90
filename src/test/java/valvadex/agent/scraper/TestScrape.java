package valvadex.agent.scraper;

/**
 * One scraper pass, for tests of other packages.
 */
public class TestScrape {
	public static void once() throws Exception {
		// Each call makes a new scraper, and its figures land in the shared CAdvisorHelper
		// instance.
		new ContainerPerfScraper().process();
	}
}
