package com.fr.stable.web.referrer;

import java.io.Serializable;

/**
 * What referred a client to its session.
 */
public interface SessionReferrer extends Serializable {
}
