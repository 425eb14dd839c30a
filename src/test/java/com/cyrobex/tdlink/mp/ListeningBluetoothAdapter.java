package com.cyrobex.tdlink.mp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host adjustment: Robolectric's Bluetooth adapter hands out listening RFCOMM server sockets but
 * keeps no hold of them; this one keeps them, so that a meter in range (the stand-in) can connect
 * to the phone as a real one would.
 */
@Implements(BluetoothAdapter.class)
public class ListeningBluetoothAdapter extends ShadowBluetoothAdapter {

    public static final List<BluetoothServerSocket> servers = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
        BluetoothServerSocket server = super.listenUsingRfcommWithServiceRecord(name, uuid);
        servers.add(server);
        return server;
    }
}
