package id.unify.sdk;

import android.content.Context;

import id.unify.sdk._exceptions.NotEnoughRowsInDB;
import id.unify.sdk.common.Constants;
import id.unify.sdk.common.Logger;
import id.unify.sdk.common.SodiumWrapper;
import id.unify.sdk.common.serializer.Csv;
import id.unify.sdk.common.serializer.Encrypted;
import id.unify.sdk.common.serializer.Serializer;
import id.unify.sdk.sensors.datapoints.DataPoint;

import java.util.Arrays;
import java.util.Map;

/**
 * Uploads the rows of each buffer, signed with the client's private key and encrypted for the
 * server's public key, and deletes them once the server has taken them. Blocking: it runs on a
 * background thread.
 */
class UploaderJob {
    private static final String TAG = UploaderJob.class.getSimpleName();

    private Map<ConfigProto.SensorType, SensorDataDatabaseBuffer> buffers;
    private BackendApi backendApi;

    UploaderJob(Context context, Map<ConfigProto.SensorType, SensorDataDatabaseBuffer> buffers) {
        this.buffers = buffers;
        this.backendApi = new BackendApi(ClientDataProvider.getServerUrl());
    }

    void upload(ConfigProto.UploadConfigAction uploadConfigAction) {
        if (!ClientDataProvider.isClientDataReady()) {
            Logger.safeLog(TAG, "Not enough client data to upload");
            return;
        }
        int minRows = uploadConfigAction.getMinUploadSize();
        int maxRows = uploadConfigAction.getMaxUploadSize() > 0
                ? uploadConfigAction.getMaxUploadSize() : Constants.DEFAULT_MAX_ROWS_SIZE;
        boolean newestFirst = uploadConfigAction.getUploadStrategy()
                == ConfigProto.UploadConfigAction.UploadStrategy.NEWEST_FIRST;

        for (SensorDataDatabaseBuffer buffer : buffers.values()) {
            upload(buffer, minRows, maxRows, newestFirst);
        }
    }

    private void upload(SensorDataDatabaseBuffer buffer, int minRows, int maxRows, boolean newestFirst) {
        DataPoint[] rows;
        try {
            rows = buffer.read(minRows, maxRows, newestFirst);
        } catch (NotEnoughRowsInDB e) {
            return;
        }
        if (rows.length == 0) {
            return;
        }

        try {
            Serializer serializer = new Encrypted(new Csv(),
                    ClientDataProvider.getServerPublicKey(),
                    ClientDataProvider.getClientPrivateKey(),
                    new SodiumWrapper());
            byte[] payload = serializer.serialize(Arrays.asList(rows).iterator(), null);
            int taken = backendApi.uploadData(ClientDataProvider.getClientId(),
                    ClientDataProvider.getCustomerId(),
                    ClientDataProvider.getUserProvidedUid(),
                    ClientDataProvider.getClientPrivateKey(),
                    buffer.getSensorName(),
                    payload);
            Logger.safeLog(TAG, "Uploaded " + taken + " of " + rows.length + " rows of " + buffer.getSensorName());
        } catch (Exception e) {
            // The rows stay for a later run.
            Logger.safeLog(TAG, "Failed to upload " + buffer.getSensorName() + ": " + e);
            return;
        }
        buffer.delete(rows);
    }
}
