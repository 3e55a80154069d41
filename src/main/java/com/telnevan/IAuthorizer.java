package com.telnevan;

import com.telnevan.model.HZHPeer;

/**
 * Asked on the accepting side when an open request arrives; false closes the connection.
 */
public interface IAuthorizer {
	boolean authorize(String token, HZHPeer localPeer);
}
