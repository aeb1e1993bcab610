/*
 * Keeps a static in-memory copy of the stored clients and returns either all of them or the ones
 * matching a search text. When the text has not changed, the previous result is reused. clearCache
 * drops the copy, so the next filterClients call reloads it from ClientStore.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ClientFilter {

    private static Vector clientCache = null;
    private static Vector filteredCache = new Vector();
    private static String filterText = ".";
    private static String lastFilter = "..";

    public static void clearCache() {
        clientCache = null;
        filteredCache = null;
        lastFilter = "..";
        System.gc();
    }

    public static Vector filterClients(String filter) {
        filterText = filter;

        // 1. Cache all clients once
        if (clientCache == null) {
            clearCache();
            clientCache = new Vector();
            filteredCache = new Vector();

            Client[] clients = ClientStore.loadClients();
            for (int i = 0; i < clients.length; i++) {
                Client m_Client = clients[i];
                clientCache.addElement(m_Client);
            }
        }

        // 2. Return all clients if the new filter is empty, the previous result if unchanged
        Vector result = clientCache;
        if (!lastFilter.equals(filterText)) {
            lastFilter = filterText;
            if (filterText.length() > 0) {
                filteredCache.removeAllElements();
                Enumeration clientEnum = clientCache.elements();
                Client m_client;
                while (clientEnum.hasMoreElements()) {
                    m_client = (Client) clientEnum.nextElement();
                    String m_hotel = m_client.getName().toLowerCase();
                    // The name is lowercased before searching, while the filter text is used as
                    // given. A client whose name does not match is still kept when its formatted
                    // number contains the text, and a client matching both is added only once.
                    int m_index = m_hotel.indexOf(filterText);
                    if (m_index != -1) {
                        filteredCache.addElement(m_client);
                    } else {
                        String m_name = m_client.getFormattedNumber();
                        m_index = m_name.indexOf(filterText);
                        if (m_index != -1) {
                            filteredCache.addElement(m_client);
                        }
                    }
                }
                result = filteredCache;
            }
            return result;
        }
        // Same text as last time, so the cached list is returned without searching again.
        return filterText.length() > 0 ? filteredCache : clientCache;
    }
}
