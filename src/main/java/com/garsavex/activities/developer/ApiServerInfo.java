/*
 * Holds the server diagnostics returned by the developer-options API: startup time, branch name,
 * recent commits and push-notification templates. getInstance lazily restores a serialized copy
 * from a file in internal storage and falls back to an empty instance when that load yields null.
 * refresh sends the request asynchronously, and on a fully successful response the listener builds
 * a new instance. setInstance then swaps it into memory, rewrites the file and posts an
 * ApiServerInfoRefreshedEvent on the default EventBus.
 */
package com.garsavex.activities.developer;

import com.garsavex.AppState;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.DeveloperOptionsGetServerInfoRequest;
import com.garsavex.network.api.DeveloperOptionsGetServerInfoResponse;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class ApiServerInfo implements Serializable {
    private static final String API_SERVER_INFO_FILE_NAME = "server.inf";

    private static volatile ApiServerInfo instance;

    /**
     * Empty defaults mean an instance built from a null response returns empty strings and lists
     * rather than nulls.
     */
    private String startupTime = "";
    private String branchName = "";
    private List<String> lastCommits = Collections.emptyList();
    private List<String> pushNotificationTemplates = Collections.emptyList();

    /**
     * A null response keeps every default, which is how getInstance builds its empty fallback.
     */
    public ApiServerInfo(DeveloperOptionsGetServerInfoResponse apiServerInfo) {
        if (apiServerInfo == null) {
            return;
        }

        this.startupTime = apiServerInfo.getStartupTime();
        this.branchName = apiServerInfo.getBranchName();
        this.lastCommits = apiServerInfo.getLastCommits();
        // Templates are wrapped read-only, so callers cannot change them through
        // getPushNotificationTemplates.
        this.pushNotificationTemplates = Collections.unmodifiableList(apiServerInfo.getPushNotificationTemplates());
    }

    /**
     * The first call reads the file and caches the result in the volatile field, and later calls
     * return that cached instance without touching storage.
     */
    public static ApiServerInfo getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = (ApiServerInfo) FileHelper.loadObject(new File(StorageManager.getInstance().getInternalFilesDir(), API_SERVER_INFO_FILE_NAME));
        instance = instance != null ? instance : new ApiServerInfo(null);

        return instance;
    }

    /**
     * Memory is updated before the file is written and the event posted, so an event subscriber
     * calling getInstance already sees the new value.
     */
    private static void setInstance(ApiServerInfo apiServerInfo) {
        instance = apiServerInfo;
        FileHelper.writeObject(apiServerInfo, new File(StorageManager.getInstance().getInternalFilesDir(), API_SERVER_INFO_FILE_NAME));
        EventBus.getDefault().post(new ApiServerInfoRefreshedEvent(apiServerInfo));
    }

    public String getStartupTime() {
        return startupTime;
    }

    public String getBranchName() {
        return branchName;
    }

    public List<String> getLastCommits() {
        return lastCommits;
    }

    public List<String> getPushNotificationTemplates() {
        return pushNotificationTemplates;
    }

    /**
     * Fire-and-forget: the result only arrives through the listener, and cancel or error leaves
     * the cached instance as it was.
     */
    public static void refresh() {
        NetworkManager.getInstance().executeAsync(
                new DeveloperOptionsGetServerInfoRequest(AppState.getInstance().getApplicationContext()), new ApiServerInfoRefreshListener()
        );
    }

    private static final class ApiServerInfoRefreshListener implements ConnectionListener<DeveloperOptionsGetServerInfoResponse> {
        @Override
        public void onStart(Request<DeveloperOptionsGetServerInfoResponse> r) {
        }

        @Override
        public void onFinish(Request<DeveloperOptionsGetServerInfoResponse> r, DeveloperOptionsGetServerInfoResponse response) {
            // The cached instance and file are replaced only when both the HTTP status and the API
            // status report success.
            if (response.isHttpStatusOk() && response.isApiStatusOK()) {
                setInstance(new ApiServerInfo(response));
            }
        }

        @Override
        public void onCancel(Request<DeveloperOptionsGetServerInfoResponse> r) {
        }

        @Override
        public void onError(Request<DeveloperOptionsGetServerInfoResponse> r, Exception e) {
        }
    }

    /**
     * Carries the newly stored instance to subscribers; the field is package-private.
     */
    public static final class ApiServerInfoRefreshedEvent {
        final ApiServerInfo apiServerInfo;

        public ApiServerInfoRefreshedEvent(ApiServerInfo apiServerInfo) {
            this.apiServerInfo = apiServerInfo;
        }
    }
}
