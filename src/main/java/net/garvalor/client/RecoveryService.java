/*
 * Watches another component's binder. The owner's binder travels in the intent built by watch, and
 * onBind links a death recipient to it. If that binder dies, cannot be linked, or is already dead
 * at unbind, ConnectionRecovery.schedule arranges a TunnelService restart. An atomic flag limits
 * this to one request per bind.
 */
package net.garvalor.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class RecoveryService extends Service {
    /**
     * Reset on each bind; compareAndSet lets only the first of a death notice, a link failure or
     * an unbind request recovery.
     */
    private final AtomicBoolean notified = new AtomicBoolean();
    /**
     * Death notices arrive on a binder thread, which is why the guard is an AtomicBoolean.
     */
    private final IBinder.DeathRecipient onDeath = this::requestRecovery;
    private IBinder owner;

    static Intent watch(Context context, IBinder binder) {
        var extras = new Bundle();
        extras.putBinder("owner", binder);
        return new Intent(context, RecoveryService.class).putExtras(extras);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The intent must carry the "owner" binder placed by watch.
        owner = intent.getExtras().getBinder("owner");
        notified.set(false);
        try {
            // linkToDeath throws RemoteException when the binder is already dead, and that is
            // treated as a death.
            owner.linkToDeath(onDeath, 0);
        } catch (RemoteException exception) {
            requestRecovery();
        }
        // The returned Binder has no methods; the binding exists so that onBind can receive the
        // owner.
        return new Binder();
    }

    private void requestRecovery() {
        if (!notified.compareAndSet(false, true)) return;
        try {
            ConnectionRecovery.schedule(this);
        } catch (IllegalStateException | SecurityException exception) {
            Log.w("RouteConnection", "System restricted VPN recovery", exception);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (owner != null) {
            // A dead owner at unbind triggers recovery, in case its death notice has not arrived
            // yet; a live owner is unlinked so that a later death does not trigger recovery.
            if (!owner.isBinderAlive()) {
                requestRecovery();
            } else {
                owner.unlinkToDeath(onDeath, 0);
            }
            owner = null;
        }
        return false;
    }
}
