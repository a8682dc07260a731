package com.lc.ibps.api.base.query;

import java.util.Map;

/**
 * Query conditions handed in by the caller.
 */
public interface QueryFilter {

	Map<String, Object> getParams();
}
