/*
 * Runs one of many small deferred actions: each instance pairs an integer kind with a target
 * object, and run() casts the target to the type that kind expects and performs one step on it,
 * such as resetting state, firing a callback or replying to a channel. Instances hold no other
 * state, so any shared data lives in the targets, and the branches for kinds 6, 19 and 20 take a
 * lock held by the target before touching it. Kinds 13 and 17 have constructors that fix the kind.
 * Any kind without its own case, including 27, runs the logger-processor branch.
 */
package app.work;

import helpers.FrameMetricsHelper;
import helpers.ScannerHelper;

import fonts.FontLoader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.os.Trace;

import androidx.core.app.FrameMetricsAggregator;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.v_2;

import com.journeyapps.barcodescanner.BarcodeView;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewsController;
import io.sentry.IScopes;
import io.sentry.L0_2;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.android.core.A0_2;
import io.sentry.android.core.B0_2;
import io.sentry.android.core.C0_2;
import io.sentry.android.core.I_2;
import io.sentry.android.core.J_2;
import io.sentry.android.core.SystemEventsBreadcrumbsIntegration;
import io.sentry.android.core.T_2;
import io.sentry.android.core.anr.AnrProfilingIntegration;
import io.sentry.android.core.g0_2;
import io.sentry.android.core.q0_2;
import io.sentry.android.core.s0;
import io.sentry.android.core.t0;
import io.sentry.android.core.w_2;
import io.sentry.android.replay.ReplayCache;
import io.sentry.ndk.NativeScope;
import io.sentry.protocol.SentryId;
import io.sentry.util.AutoClosableReentrantLock;
import io.sentry.util.LazyEvaluator;

import kotlin.jvm.internal.Intrinsics;
import callbacks.LoadCallback;
import channels.PendingResult;
import common.Holder;
import common.TypefaceFactory;
import compat.FontResult;
import compat.TaskCallable;
import connectivity.NetworkStatusStreamer;
import deferred.DeferredRunner;
import emoji.EmojiMetadata;
import frames.FrameTracker;
import metrics.FrameListener;
import reflect.Property;
import refresh.RefreshRequest;
import refresh.RefreshScheduler;
import scheduling.DelayedTask;
import tasks.EmptyTask;
import text.TraceNames;
import tracing.TraceSupport;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;

/**
 * Runs one of several small tasks on the given target, selected by kind.
 */
public final class TaskRunner implements Runnable {
    /**
     * Selects the branch in run() and so also the type the target is cast to; a mismatched target
     * only fails, with ClassCastException, when run() executes.
     */
    public final int kind;
    public final Object target;

    /**
     * Stores both values as given; whether the target suits the kind is not checked here.
     */
    public TaskRunner(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Fixes kind 13, whose branch stamps the watcher's uptime field and clears its flag.
     */
    public TaskRunner(final io.sentry.android.core.a_2 watcher, final L0_2 options) {
        this.kind = 13;
        this.target = watcher;
    }

    /**
     * Fixes kind 17 and keeps the observer as the target; a null observer is accepted and makes
     * run() do nothing.
     */
    public TaskRunner(final J_2 owner, final I_2 observer) {
        this.kind = 17;
        this.target = observer;
    }

    /**
     * Handles a Perfetto profiling timeout: under the profiler's lock it hands null to a waiting
     * result consumer and replaces it, then reports NOT_RECORDED to the listener.
     */
    private final void onPerfettoTimeout() {
        final t0 profiler = (t0)this.target;
        boolean timedOut;
        // Checking and replacing g under profiler.e means the consumer that receives null is
        // swapped for a fresh s0 before any other holder of that lock can see it.
        synchronized (profiler.e) {
            timedOut = false;
            if (profiler.g != null) {
                profiler.a.i(SentryLevel.WARNING, "Timed out waiting for Perfetto profiling result.");
                profiler.g.accept(null);
                profiler.g = new s0(profiler);
                timedOut = true;
            }
        }
        // The listener is told only when a consumer was actually timed out, and only after the
        // lock is released, so its callback never runs while profiler.e is held.
        if (timedOut) {
            final io.sentry.android.core.internal.profiling.a_2 listener = profiler.i;
            if (listener != null) {
                listener.a(io.sentry.profiling.c_2.NOT_RECORDED);
            }
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Kind 27 shares the default branch, so an unknown kind also casts the target to the
            // logger processor and passes the options' shutdown timeout to h.a.
            case 27:
            default: {
                final io.sentry.logger.c_2 loggerProcessor = (io.sentry.logger.c_2)this.target;
                loggerProcessor.h.a(loggerProcessor.e.getShutdownTimeoutMillis());
                return;
            }
            case 26: {
                final io.sentry.android.replay.capture.c_2 strategy = (io.sentry.android.replay.capture.c_2)this.target;
                // The cache is closed and the counter l zeroed before the id swap below, so the
                // follow-up task is built only after this reset.
                final ReplayCache cache = strategy.i;
                if (cache != null) {
                    cache.close();
                }
                strategy.l.set(0L);
                strategy.k(null);
                final SentryId emptyId = SentryId.EMPTY_ID;
                Intrinsics.checkNotNullExpressionValue(emptyId, "EMPTY_ID");
                final io.sentry.android.replay.capture.b_2 delegate = strategy.n;
                final Property property = io.sentry.android.replay.capture.c_2.v[3];
                // getClass() here has no effect other than throwing NullPointerException when n is
                // null.
                delegate.getClass();
                Intrinsics.checkNotNullParameter(property, "property");
                // getAndSet swaps in EMPTY_ID atomically and returns the previous id; a task is
                // built only when that id differed, so resetting an already-empty strategy queues
                // nothing.
                final Object andSet = delegate.a.getAndSet(emptyId);
                if (!Intrinsics.areEqual(andSet, emptyId)) {
                    final io.sentry.android.replay.capture.a_2 task = new io.sentry.android.replay.capture.a_2(andSet, emptyId, delegate.c, 0);
                    final io.sentry.android.replay.capture.c_2 owner = delegate.b;
                    final SentryOptions options = owner.a_3;
                    // The thread checker's c() result decides whether the task is submitted to
                    // executor e or invoked inline on this thread; an inline failure is logged at
                    // ERROR and not rethrown.
                    if (options.getThreadChecker().c()) {
                        owner.e.submit(new io.sentry.android.replay.util.h_2(new TaskCallable(3, task), "CaptureStrategy.runInBackground"));
                        return;
                    }
                    try {
                        task.invoke();
                        return;
                    }
                    catch (final Throwable thrown) {
                        options.getLogger().u(SentryLevel.ERROR, "Failed to execute task CaptureStrategy.runInBackground", thrown);
                        return;
                    }
                }
                return;
            }
            case 25: {
                ((io.sentry.android.ndk.d_2)this.target).b.getClass();
                NativeScope.nativeClearAttachments();
                return;
            }
            case 24: {
                ((io.sentry.internal.modules.e_2)this.target).a();
                return;
            }
            case 23: {
                final AnrProfilingIntegration anrProfilingIntegration = (AnrProfilingIntegration)this.target;
                anrProfilingIntegration.getClass();
                // Records the current uptime in h; only the timestamp changes.
                anrProfilingIntegration.h = SystemClock.uptimeMillis();
                return;
            }
            case 22: {
                final SystemEventsBreadcrumbsIntegration systemEventsBreadcrumbsIntegration = (SystemEventsBreadcrumbsIntegration)this.target;
                systemEventsBreadcrumbsIntegration.k(systemEventsBreadcrumbsIntegration.f);
                return;
            }
            case 21: {
                // Moves every node from the list headed by buffer.h onto the head of the
                // recycler's list d, one at a time; for a list A then B the recycler ends with B
                // then A in front of what it held.
                final B0_2 buffer = ((C0_2)this.target).h;
                while (true) {
                    final A0_2 node = (A0_2)buffer.h;
                    if (node == null) {
                        break;
                    }
                    buffer.h = node.c;
                    final T_2 recycler = (T_2)buffer.g;
                    node.c = (A0_2)recycler.d;
                    recycler.d = node;
                }
                // With all nodes moved, the fields i, e and f are reset so the buffer reads as
                // empty.
                buffer.i = null;
                buffer.e = 0;
                buffer.f = 0;
                return;
            }
            case 20: {
                this.onPerfettoTimeout();
                return;
            }
            case 19: {
                final q0_2 integration = (q0_2)this.target;
                final AutoClosableReentrantLock lock = integration.u;
                // The lock is released on both paths; if i(true) throws and closing also fails,
                // the close failure is added as suppressed to the original, which is rethrown.
                lock.a();
                try {
                    integration.i(true);
                }
                catch (final Throwable thrown) {
                    try {
                        lock.close();
                    }
                    catch (final Throwable suppressed) {
                        thrown.addSuppressed(suppressed);
                    }
                    throw thrown;
                }
                lock.close();
                return;
            }
            case 18: {
                final g0_2 lifecycleWatcher = (g0_2)this.target;
                final IScopes scopes = lifecycleWatcher.h;
                // The session is ended only when flag i is set, but the replay controller and
                // continuous profiler are notified either way.
                if (lifecycleWatcher.i) {
                    scopes.endSession();
                }
                scopes.getOptions().getReplayController().onAppSessionEnded();
                scopes.getOptions().getContinuousProfiler().close(false);
                return;
            }
            case 17: {
                final I_2 observer = (I_2)this.target;
                // A null observer leaves the switch through break, so nothing is removed.
                if (observer == null) {
                    break;
                }
                ProcessLifecycleOwner.l.i.b(observer);
                return;
            }
            case 16: {
                ((w_2)this.target).a(true, null);
                return;
            }
            case 15: {
                ((io.sentry.android.core.i_2)this.target).h(true);
                return;
            }
            case 14: {
                // The lazy aggregator is resolved here, and its helper holds the weakly referenced
                // activities and the shared frame-metrics listener.
                final FrameMetricsHelper helper = ((FrameMetricsAggregator)((LazyEvaluator)((FrameTracker)this.target).aggregator).a()).a;
                final ArrayList activities = (ArrayList)helper.activities;
                // Walking from the end keeps remove(index) from shifting entries not yet visited;
                // for size 3 the indexes run 2, 1, 0.
                for (int index = activities.size() - 1; index >= 0; --index) {
                    final Reference reference = (WeakReference)activities.get(index);
                    final Activity activity = (Activity)reference.get();
                    // Only entries whose activity is still reachable have the listener removed and
                    // are dropped; cleared references stay in the list.
                    if (reference.get() != null) {
                        activity.getWindow().removeOnFrameMetricsAvailableListener((FrameListener)helper.listener);
                        activities.remove(index);
                    }
                }
                return;
            }
            case 13: {
                final io.sentry.android.core.a_2 watchdog = (io.sentry.android.core.a_2)this.target;
                // Stamps the current uptime in k and sets flag l to false in one step.
                watchdog.k = SystemClock.uptimeMillis();
                watchdog.l.set(false);
                return;
            }
            case 12: {
                final File file = (File)this.target;
                Sentry.f(file);
                return;
            }
            case 11: {
                PlatformViewsController.b((PlatformViewsController)this.target);
                return;
            }
            case 10: {
                DelayedTask.fire((DelayedTask)this.target);
                return;
            }
            case 9: {
                final DeferredRunner runner = (DeferredRunner)this.target;
                Intrinsics.checkNotNullParameter(runner, "this$0");
                // The pending runnable runs at most once per set; it is nulled only after running,
                // so if run() throws it stays pending.
                final Runnable pending = runner.pending;
                if (pending != null) {
                    pending.run();
                    runner.pending = null;
                }
                return;
            }
            case 8: {
                ((androidx.swiperefreshlayout.widget.l_2)this.target).reset();
                return;
            }
            case 7: {
                final ProcessLifecycleOwner processLifecycleOwner = (ProcessLifecycleOwner)this.target;
                final v_2 registry = processLifecycleOwner.i;
                final ProcessLifecycleOwner instance = ProcessLifecycleOwner.l;
                // With counter e at zero, f is set and ON_PAUSE sent first, so when d is also zero
                // the next check sees f true and sends ON_STOP in the same run; with e at 1, d at
                // 0 and f false, nothing is sent.
                if (processLifecycleOwner.e == 0) {
                    processLifecycleOwner.f = true;
                    registry.e(androidx.lifecycle.m.ON_PAUSE);
                }
                if (processLifecycleOwner.d == 0 && processLifecycleOwner.f) {
                    registry.e(androidx.lifecycle.m.ON_STOP);
                    processLifecycleOwner.g = true;
                }
                return;
            }
            case 6: {
                // Loads the emoji font and reports the metadata or the failure to the callback.
                final FontLoader loader = (FontLoader)this.target;
                // The callback is checked under the loader's lock; with none registered, no font
                // is fetched.
                synchronized (loader.lock) {
                    if (loader.callback == null) {
                        return;
                    }
                }
                try {
                    final FontResult font = loader.fetchFont();
                    final int resultCode = font.resultCode;
                    if (resultCode == 2) {
                        synchronized (loader.lock) {}
                    }
                    // Any nonzero result code throws, for example "fetchFonts result is not OK.
                    // (1)", which the outer catch turns into onFailed.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    final EmojiMetadata metadata;
                    try {
                        final int level = TraceSupport.level;
                        // The three trace sections nest, and each endSection sits in a finally
                        // block, so begin and end calls stay balanced even when building the
                        // typeface or metadata throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        final io.sentry.hints.j_2 fontHelper = loader.fontHelper;
                        final Context context = loader.context;
                        fontHelper.getClass();
                        final FontResult[] fonts = new FontResult[] { font };
                        final android.support.v4.media.session.a_2 factory = TypefaceFactory.impl;
                        Trace.beginSection(TraceNames.sectionName("TypefaceCompat.createFromFontInfo"));
                        final Typeface typeface;
                        try {
                            typeface = TypefaceFactory.impl.h(context, fonts, 0);
                        }
                        finally {
                            Trace.endSection();
                        }
                        final MappedByteBuffer buffer = io.sentry.config.a_2.w(loader.context, font.uri);
                        // Either a missing mapped buffer or a null typeface fails the load with
                        // the same message.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadata = new EmojiMetadata(typeface, io.sentry.config.a_2.x(buffer));
                        }
                        finally {
                            Trace.endSection();
                        }
                    }
                    finally {
                        Trace.endSection();
                    }
                    // The callback is read again under the lock at delivery time rather than
                    // reusing the earlier check, so a null at that point skips the call.
                    synchronized (loader.lock) {
                        final LoadCallback callback = loader.callback;
                        if (callback != null) {
                            callback.onLoaded(metadata);
                        }
                    }
                    // cleanUp runs after both success and failure.
                    loader.cleanUp();
                    return;
                }
                catch (final Throwable thrown) {
                    synchronized (loader.lock) {
                        final LoadCallback callback = loader.callback;
                        if (callback != null) {
                            callback.onFailed(thrown);
                        }
                    }
                    loader.cleanUp();
                    return;
                }
            }
            case 5: {
                final NetworkStatusStreamer streamer = (NetworkStatusStreamer)this.target;
                final EventChannel.EventSink sink = streamer.sink;
                final ConnectivityManager connectivityManager = (ConnectivityManager)streamer.holder.value;
                // Sends the network types derived from the active network's capabilities to the
                // event sink, using the ConnectivityManager held in the streamer's holder.
                sink.success(Holder.networkTypes(connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork())));
                return;
            }
            case 4: {
                ((PendingResult)this.target).result.notImplemented();
                return;
            }
            case 3: {
                final RefreshScheduler scheduler = ((RefreshRequest)this.target).scheduler;
                // The scheduled flag is cleared first, so schedule() runs with it already false.
                scheduler.scheduled = false;
                scheduler.schedule();
                return;
            }
            case 2: {
                // Passes the barcode view kept in the holder to the scanner helper's update.
                ScannerHelper.update((BarcodeView)((Holder)this.target).value);
                return;
            }
            case 0: {
                ((EmptyTask)this.target).getClass();
                return;
            }
            case 1: {
                ((MethodChannel.Result)this.target).notImplemented();
                return;
            }
        }
    }
}
