/*
 * Declares text similarity against a list of candidates; getInstance always returns the remote
 * service implementation.
 */
package kd.fi.fgptas.business.audit.data.idi.engine.ai.service;

import java.util.List;

public interface ISimilarService {
	static ISimilarService getInstance(){
		return new SimilarServiceImpl();
	}

	List<Integer> textSimilar(String text, List<String> textList);
}
