/*
 * Adds no members of its own, so Mongo connections get the inherited SSL handling.
 */
package com.renritor.db.mongodb.model;

import org.jkiss.dbeaver.model.impl.net.SSLHandlerImpl;

public class MongoSSLHandlerImpl extends SSLHandlerImpl {

}
