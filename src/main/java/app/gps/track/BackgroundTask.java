package app.gps.track;

import de.dalmefen.tp_gps.TrackingService;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 refreshes queueSize from the database, and any other kind uploads pending points.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final TrackingService service;

    public BackgroundTask(TrackingService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TrackingService trackingService = this.service;
                TrackDatabase queue = trackingService.queue;
                if (queue == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("queue");
                    throw null;
                }
                TrackingState.queueSize = queue.getPointCount();
                return;
            default:
                TrackingService trackingService2 = this.service;
                try {
                    trackingService2.uploadPendingPoints();
                    return;
                } finally {
                    TrackDatabase queue2 = trackingService2.queue;
                    if (queue2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("queue");
                        throw null;
                    }
                    TrackingState.queueSize = queue2.getPointCount();
                    trackingService2.uploading.set(false);
                }
        }
    }
}
