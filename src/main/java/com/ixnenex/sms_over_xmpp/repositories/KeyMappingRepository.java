/*
 * Asynchronous mapping from an object id to a mapped id, backed by a shared SQLite implementation.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.sms_over_xmpp.repositories.sqlite.SQLiteRepository;

import java.util.concurrent.Future;

public interface KeyMappingRepository {

  KeyMappingRepository Instance = new SQLiteRepository();

  Future saveMapping(String objectId, String mappedId);

  Future<String> getMappedId(String key);
}
