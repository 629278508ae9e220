package logapi;

import logging.TextRepository;

/**
 * A running log pipeline and the repository its records go to.
 */
public interface LogPipeline {

    boolean initialized();

    TextRepository getAggregator();
}
