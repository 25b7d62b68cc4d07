/*
 * Runnable that carries many unrelated deferred actions, each picked by the kind code b and fed by
 * the two stored objects c and d. The runtime types of c and d must fit that kind, or a
 * ClassCastException is thrown. Most kinds just hand the pair to a callback so the work can be
 * posted to an executor or handler. A few hold logic of their own: a one-shot provider hand-off,
 * growth of a lazy set, completion of a future and chaining in a serial executor. Kinds 19 and up,
 * and negative kinds, all reach the NFC outcome branch.
 */
package androidx.activity;

import android.app.job.JobParameters;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.StrictMode;

import business.softii.app.JsErrorBridge;
import business.softii.customerdisplay.CustomerDisplayPlugin;
import business.softii.nativenfc.NativeNfcPlugin;
import business.softii.nativenfc.NativeNfcScanOutcome;
import business.softii.nativenfc.NativeNfcScanSession;

import com.capacitorjs.community.plugins.bluetoothle.DeviceScanner;
import com.capacitorjs.community.plugins.bluetoothle.DeviceScanner$scanCallback$1;
import com.capacitorjs.plugins.filesystem.LegacyFilesystemImplementation;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.inject.Deferred.DeferredHandler;
import com.google.firebase.inject.Provider;

import compat.SerialExecutor;

import components.DeferredValueProvider;
import components.LazyValueSet;

import concurrent.ResolvableFuture;

import executors.PriorityThreadFactory;
import executors.TaskFuture;

import fonts.FontCallback;

import futures.FutureCompleter;

import java.util.concurrent.Callable;

import splash.SplashController;

import tasks.TaskCompletion;

public final class k_2 implements Runnable {
    public final int b;
    public final Object c;
    public final Object d;

    public k_2(int i, Object obj, Object obj2) {
        this.b = i;
        this.c = obj;
        this.d = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.b) {
            case 0:
                // The component and host are wrapped in a g_2 of kind 0, so the component is set
                // up when the host's lifecycle sends ON_CREATE.
                s_2 host = (androidx.fragment.app.f0_2) this.c;
                f0_2 component = (f0_2) this.d;
                host.getLifecycle().addObserver(new g_2(0, component, host));
                return;
            case 1:
                String payloadJson = (String) this.c;
                JsErrorBridge bridge = (JsErrorBridge) this.d;
                JsErrorBridge.runReport(payloadJson, bridge);
                return;
            case 2:
                CustomerDisplayPlugin displayPlugin = (CustomerDisplayPlugin) this.c;
                String message = (String) this.d;
                CustomerDisplayPlugin.forwardMessage(displayPlugin, message);
                return;
            case 3:
                DeviceScanner scanner = (DeviceScanner) this.c;
                ScanResult scanResult = (ScanResult) this.d;
                DeviceScanner$scanCallback$1.a(scanner, scanResult);
                return;
            case 4:
                LegacyFilesystemImplementation.FilesystemDownloadCallback downloadCallback =
                        (LegacyFilesystemImplementation.FilesystemDownloadCallback) this.c;
                JSObject response = (JSObject) this.d;
                LegacyFilesystemImplementation.b(downloadCallback, response);
                return;
            case 5:
                LegacyFilesystemImplementation.FilesystemDownloadCallback failedCallback =
                        (LegacyFilesystemImplementation.FilesystemDownloadCallback) this.c;
                Exception exc = (Exception) this.d;
                LegacyFilesystemImplementation.a(failedCallback, exc);
                return;
            case 6:
                MockCordovaWebViewImpl.CapacitorEvalBridgeMode bridgeMode =
                        (MockCordovaWebViewImpl.CapacitorEvalBridgeMode) this.c;
                org.apache.cordova.NativeToJsMessageQueue queue = (org.apache.cordova.NativeToJsMessageQueue) this.d;
                bridgeMode.onNativeToJsMessageAvailable(queue);
                return;
            case 7:
                com.google.firebase.messaging.k_2 receiver = (com.google.firebase.messaging.k_2) this.c;
                Intent intent = (Intent) this.d;
                receiver.a(intent);
                return;
            case 8:
                com.google.firebase.messaging.t_2 download = (com.google.firebase.messaging.t_2) this.c;
                TaskCompletion taskCompletionSource = (TaskCompletion) this.d;
                try {
                    // The download runs on the current thread; the task receives either its result
                    // or the Exception it throws.
                    taskCompletionSource.setResult(download.a());
                    return;
                } catch (Exception e) {
                    taskCompletionSource.task.setException(e);
                    return;
                }
            case 9:
                FontCallback fontCallback = (FontCallback) this.c;
                Typeface typeface = (Typeface) this.d;
                fontCallback.deliverTypeface(typeface);
                return;
            case 10:
                DeferredValueProvider optionalProvider = (DeferredValueProvider) this.c;
                Provider provider = (Provider) this.d;
                // This check runs before the lock is taken, so a second provide() fails here
                // instead of replacing the delegate.
                if (optionalProvider.delegate != DeferredValueProvider.EMPTY) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                DeferredHandler handler;
                // Taking the pending handler, clearing it and installing the delegate all happen
                // under one lock on the provider, so other code synchronized on it sees them as
                // one step; the handler is called only after the lock is released.
                synchronized (optionalProvider) {
                    handler = optionalProvider.pendingHandler;
                    optionalProvider.pendingHandler = null;
                    optionalProvider.delegate = provider;
                }
                // The consumer waiting for the provider gets it; with no handler pending, this throws
                // NullPointerException.
                handler.handle(provider);
                return;
            case 11:
                LazyValueSet valueSet = (LazyValueSet) this.c;
                Provider addedProvider = (Provider) this.d;
                synchronized (valueSet) {
                    // While values is null the set is not built yet, so the provider waits in
                    // pending; once the set is built, the provider is resolved at once with get()
                    // and its value is added.
                    if (valueSet.values == null) {
                        valueSet.pending.add(addedProvider);
                    } else {
                        valueSet.values.add(addedProvider.get());
                    }
                }
                return;
            case 12:
                EventHandler dispatcher = (EventHandler) this.c;
                Event event = (Event) this.d;
                dispatcher.handle(event);
                return;
            case 13:
                PriorityThreadFactory threadFactory = (PriorityThreadFactory) this.c;
                Runnable runnable = (Runnable) this.d;
                // Priority and thread policy apply to the calling thread, so they are set here
                // inside the task, before the wrapped runnable runs; a null policy leaves the
                // thread's current policy in place.
                android.os.Process.setThreadPriority(threadFactory.priority);
                StrictMode.ThreadPolicy threadPolicy = threadFactory.threadPolicy;
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable.run();
                return;
            case 14:
                Callable task = (Callable) this.c;
                FutureCompleter completer = (FutureCompleter) this.d;
                try {
                    Object result = task.call();
                    TaskFuture future = (TaskFuture) completer.future;
                    // A null value slot marks the future as not yet completed, so a null result is
                    // recorded as NULL_RESULT.
                    if (result == null) {
                        result = ResolvableFuture.NULL_RESULT;
                    }
                    // The compare-and-set from null succeeds only if nothing has completed the
                    // future yet; only that winner calls complete, and on a lost race this result
                    // is dropped.
                    if (ResolvableFuture.ATOMIC_HELPER.compareAndSetValue(future, null, result)) {
                        ResolvableFuture.complete(future);
                    }
                    return;
                } catch (Exception e2) {
                    // A task that throws fails the future through the completer.
                    completer.setException(e2);
                    return;
                }
            case 15:
                SerialExecutor executor = (SerialExecutor) this.c;
                Runnable runnable2 = (Runnable) this.d;
                // getClass only dereferences executor, so a null executor fails before the
                // runnable runs.
                executor.getClass();
                try {
                    runnable2.run();
                    return;
                } finally {
                    // Because this sits in finally, the next queued task is scheduled even when
                    // this one throws, so a failure does not stall the queue.
                    executor.scheduleNext();
                }
            case 16:
                JobInfoSchedulerService service = (JobInfoSchedulerService) this.c;
                JobParameters parameters = (JobParameters) this.d;
                // false tells the job scheduler not to reschedule this job.
                service.jobFinished(parameters, false);
                return;
            case 17:
                SplashController splash = (SplashController) this.c;
                com.capacitorjs.plugins.splashscreen.c_2 listener = (com.capacitorjs.plugins.splashscreen.c_2) this.d;
                // The splash view is raised above its siblings before the listener is told.
                splash.host.getSplashView().bringToFront();
                listener.a(splash);
                return;
            case 18:
                NativeNfcPlugin nfcPlugin = (NativeNfcPlugin) this.c;
                PluginCall call = (PluginCall) this.d;
                NativeNfcPlugin.runCancelScan(nfcPlugin, call);
                return;
            default:
                NativeNfcScanSession session = (NativeNfcScanSession) this.c;
                NativeNfcScanOutcome outcome = (NativeNfcScanOutcome) this.d;
                NativeNfcScanSession.deliverOutcome(session, outcome);
                return;
        }
    }
}
