// Stand-in for the Realm Java API (in memory): sort order of query results.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
