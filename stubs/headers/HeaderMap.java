// Stand-in for an internal part of the appliance vendor's registration SDK (not in the tree and not
// served): where a header goes, given as the header builder's add or set.
package headers;

public interface HeaderMap<K, V> {
    void put(K name, V value);
}
