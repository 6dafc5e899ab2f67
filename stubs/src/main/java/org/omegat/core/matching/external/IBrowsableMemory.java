/* Stand-in for the host editor API, written from the plug-in's callers: called members only. */
package org.omegat.core.matching.external;

import java.util.List;

import org.omegat.core.data.PrepareTMXEntry;
import org.omegat.core.search.SearchExpression;

public interface IBrowsableMemory {
	Iterable<PrepareTMXEntry> getEntries() throws Exception;

	List<PrepareTMXEntry> search(SearchExpression exp) throws Exception;
}
