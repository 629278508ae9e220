/*
 * Process-wide registry of live client connections, kept in three maps: backend clients by
 * hostname, backend clients with open sessions by launch id, and service clients by service name,
 * plus one active client held apart. Clients are matched by getClientPeer rather than by
 * reference. Session bookkeeping drives each backend client's empty-session timer: adding a
 * session cancels it, and removing a client's last session or calling startAllEmptySessionTimers
 * starts it. Stopping a client clears its listener on the calling thread and runs disconnect on a
 * new thread, so the caller does not wait for it.
 */
package com.vmware.view.client.android;

import android.text.TextUtils;

import com.vmware.view.client.android.cdk.Client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class ClientRegistry {
    private static ClientRegistry instance;

    private Map<String, Client> backendClients = new HashMap<String, Client>();
    /**
     * Maps a launch id to the backend client serving that session. One client may sit under
     * several ids, and a client whose peer matches the active client at add time is not added.
     */
    private Map<String, Client> backendSessionClients = new HashMap<String, Client>();
    private Map<String, Client> titanServiceClients = new HashMap<String, Client>();
    /**
     * Kept outside the maps. getSessionClient falls back to it for unknown ids, and
     * findClientByPeer checks it first.
     */
    private Client activeClient;

    protected ClientRegistry() {
    }

    /**
     * Clears the launch-item listener and removes the empty-session timer synchronously, then
     * disconnects on a new thread, so the call returns before disconnect finishes. It leaves the
     * maps alone; callers remove the entries themselves.
     */
    private void stopBackendClient(final Client client) {
        client.setOnBackendLaunchItemListener(null);
        client.removeEmptyBackendSessionTimer();
        new Thread() {
            @Override
            public void run() {
                client.disconnect();
            }
        }.start();
    }

    /**
     * Like stopBackendClient for service clients, but with no timer to remove.
     */
    private void stopTitanClient(final Client client) {
        client.setOnTitanServiceLaunchItemListener(null);
        new Thread() {
            @Override
            public void run() {
                client.disconnect();
            }
        }.start();
    }

    public static ClientRegistry getInstance() {
        if (instance == null) {
            instance = new ClientRegistry();
        }
        return instance;
    }

    /**
     * Matches by peer, so a different Client object for the same peer removes the stored entry.
     * The loop breaks right after remove, because advancing the keySet iterator after the map
     * changed may throw ConcurrentModificationException. The given client is stopped even if no
     * entry matched, and its session entries stay in backendSessionClients.
     */
    public void removeBackendClient(Client client) {
        for (String hostname : backendClients.keySet()) {
            Client hostClient = backendClients.get(hostname);
            if (hostClient.getClientPeer() == client.getClientPeer()) {
                backendClients.remove(hostname);
                break;
            }
        }

        stopBackendClient(client);
    }

    /**
     * Stops each backend client before emptying both backend maps; session entries are dropped
     * without a stop call of their own.
     */
    public void clearBackendClients() {
        for (String hostname : backendClients.keySet()) {
            Client client = backendClients.get(hostname);
            stopBackendClient(client);
        }
        backendClients.clear();
        backendSessionClients.clear();
    }

    public void clearTitanClients() {
        for (String hostname : titanServiceClients.keySet()) {
            Client client = titanServiceClients.get(hostname);
            stopTitanClient(client);
        }
        titanServiceClients.clear();
    }

    /**
     * Scans only the backend clients by peer; returns null when none matches.
     */
    public Client findBackendClientByPeer(long peer) {
        Collection<Client> clients = backendClients.values();
        for (Client client : clients) {
            if (client.getClientPeer() == peer) {
                return client;
            }
        }

        return null;
    }

    public Client getBackendClient(String hostname) {
        if (hostname == null) {
            return null;
        }

        return backendClients.get(hostname);
    }

    /**
     * Gathers every session id whose client has the same peer; the list is empty, not null, when
     * there is none.
     */
    public ArrayList<String> getSessionIdsForClient(Client client) {
        ArrayList<String> sessionIds = new ArrayList<String>();

        for (String sessionId : backendSessionClients.keySet()) {
            if (backendSessionClients.get(sessionId).getClientPeer() == client.getClientPeer()) {
                sessionIds.add(sessionId);
            }
        }

        return sessionIds;
    }

    /**
     * Checks the active client first, then backend clients, then service clients, and returns the
     * first peer match. Session clients are not searched separately.
     */
    public Client findClientByPeer(long peer) {
        if (activeClient.getClientPeer() == peer) {
            return activeClient;
        }

        Collection<Client> clients = backendClients.values();
        for (Client client : clients) {
            if (client.getClientPeer() == peer) {
                return client;
            }
        }
        clients = titanServiceClients.values();
        for (Client client : clients) {
            if (client.getClientPeer() == peer) {
                return client;
            }
        }

        return null;
    }

    /**
     * An id missing from the session map returns the active client, which may itself be null. Only
     * a null id returns null directly.
     */
    public Client getSessionClient(String sessionId) {
        if (sessionId == null) {
            return null;
        }

        Client client = backendSessionClients.get(sessionId);
        if (client == null) {
            client = activeClient;
        }

        return client;
    }

    public Client getActiveClient() {
        return activeClient;
    }

    public Client getTitanClient(String serviceName) {
        if (serviceName == null) {
            return null;
        }

        return titanServiceClients.get(serviceName);
    }

    public boolean hasBackendClient(Client client) {
        if (client != null) {
            Collection<Client> clients = backendClients.values();
            for (Client c : clients) {
                if (c.getClientPeer() == client.getClientPeer()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasSessionClient(Client client) {
        if (client != null) {
            Collection<Client> clients = backendSessionClients.values();
            for (Client c : clients) {
                if (c.getClientPeer() == client.getClientPeer()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isBackendClientPresent(String hostname) {
        return getBackendClient(hostname) != null;
    }

    public boolean hasTitanClient(String serviceName) {
         return getTitanClient(serviceName) != null;
    }

    /**
     * Forgets every session, then starts the empty-session timer on each backend client, as if all
     * sessions had closed.
     */
    public void startAllEmptySessionTimers() {
        backendSessionClients.clear();
        Collection<Client> clients = backendClients.values();
        for (Client client : clients) {
            client.startEmptyBackendSessionTimer();
        }
    }

    /**
     * Unknown ids do nothing. After the removal, the timer starts only if no remaining session id
     * maps to a client with the same peer.
     */
    public void removeSessionClient(String sessionId) {
        Client client = backendSessionClients.get(sessionId);
        if (client != null) {
            backendSessionClients.remove(sessionId);
            if (!hasSessionClient(client)) {
                // There are no open sessions, start the empty session timer
                client.startEmptyBackendSessionTimer();
            }
        }
    }

    /**
     * A second client for the same hostname replaces the first without stopping it.
     */
    public void addBackendClient(String hostname, Client client) {
        backendClients.put(hostname, client);
    }

    public void addSessionClient(String launchId, Client client) {
        // Session clients are only added to the registry if they are not the
        // activeClient and there is a valid launchId.
        if (client.getClientPeer() != activeClient.getClientPeer() && !TextUtils.isEmpty(launchId)) {
            backendSessionClients.put(launchId, client);

            // The client now has a session, so cancel its empty session timer
            client.cancelEmptyBackendClientSessionTimer();
        }
    }

    public void setActiveClient(Client client) {
        this.activeClient = client;
    }

    /**
     * A second client for the same service name replaces the first without stopping it.
     */
    public void addTitanClient(String serviceName, Client client) {
        titanServiceClients.put(serviceName, client);
    }
}
