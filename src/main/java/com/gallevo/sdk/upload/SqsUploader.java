/*
 * Splits data points into size-bounded batches and sends each batch as one SQS message.
 * uploadBatches cuts the list into sublists and hands them in order to sendBatch. sendBatch gzips
 * the points, wraps them in a Thrift DataPointMessage with type, SDK version, application and user
 * ids, and sends it Base64-encoded. The first failed batch ends the run, and bytesSent accumulates
 * the length of each message sent.
 */
package com.gallevo.sdk.upload;

import android.util.Base64;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.InvalidMessageContentsException;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.thrift.DataPointMessage;
import com.gallevo.sdk.thrift.ZDRClientType;
import com.gallevo.sdk.thrift.ZDRDataType;
import com.gallevo.sdk.utilities.DataTypeMapper;
import com.gallevo.sdk.utilities.Logger;

import java.nio.ByteBuffer;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryBuffer;

/**
 * Uploader which sends batches of data points to an SQS queue.
 */
public final class SqsUploader {

    /**
     * Default connection timeout to be used with AmazonSQSClient.
     */
    private final int connectionTimeoutMs = 10000;

    private String applicationId;
    private String sdkVersion;
    private String userId;

    private AmazonSQSClient sqsClient;
    private String queueUrl;
    private PointPayloadEncoder payloadEncoder;

    /**
     * A package-visible running total of Base64 characters sent over this uploader's lifetime; it
     * only grows, so callers measure a span by taking the difference of two reads.
     */
    long bytesSent = 0;

    @SuppressWarnings("deprecation")
    public SqsUploader(String applicationId, String sdkVersion, String userId,
                String queueName, AWSCredentials credentials) {
        this.applicationId = applicationId;
        this.sdkVersion = sdkVersion;
        this.userId = userId;
        ClientConfiguration config = new ClientConfiguration()
                .withConnectionTimeout(connectionTimeoutMs)
                .withSocketTimeout(connectionTimeoutMs);
        this.sqsClient = new AmazonSQSClient(credentials, config);
        // The client region and the queue URL host both name us-west-2 and must be changed
        // together (or both replaced by gallevo.sqs.endpoint below).
        Region awsRegion = Region.getRegion(Regions.US_WEST_2);
        this.sqsClient.setRegion(awsRegion);
        this.queueUrl = "https://us-west-2.queue.amazonaws.com/" + queueName;
        // The gallevo.sqs.endpoint setting points client and queue at another SQS-compatible
        // server, such as one on this machine; unset, the queue stays on us-west-2.
        String endpoint = System.getProperty("gallevo.sqs.endpoint");
        // The system property is read once, in the constructor, so setting it later has no effect
        // on an existing uploader; when set, both the client endpoint and the queue URL move
        // together.
        if (endpoint != null) {
            this.sqsClient.setEndpoint(endpoint);
            this.queueUrl = endpoint + "/queue/" + queueName;
        }
        this.payloadEncoder = new PointPayloadEncoder();
    }

    /**
     * Uploads the {@link DataPoint} to SQS.
     *
     * @param dataPoints The list of points to upload.
     * @return The maximum timestamp of the data points uploaded successfully.
     */
    public final <T extends DataPoint> long uploadBatches(List<T> dataPoints) {
        // An empty list and a missing queue URL both return -1, the same value a failing first
        // batch gives, so callers cannot tell these cases apart.
        if (dataPoints.size() == 0) {
            return -1;
        }
        if (queueUrl == null) {
            Logger.log("Could not discover the SQS queue URL during upload.");
            return -1;
        }

        int uploadBatchSizeBytes = 192 << 10;
        // Each point is budgeted at 125% of the first point's reported size against a 192 KiB
        // (196608-byte) message budget. For example, 400-byte points give 5*400/4 = 500, and
        // 196608/500 = 393 points per batch after integer division.
        int batchSize = uploadBatchSizeBytes / (5 * dataPoints.get(0).uploadSizeBytes() / 4);
        long lastUploadedTimeStamp = -1;
        // With 1000 points and batchSize 393, the loop sends ranges 0-393, 393-786 and 786-1000,
        // then stops at i = 3 because 1179 is not below 1000.
        for (int i = 0; batchSize * i < dataPoints.size(); ++i) {
            List<T> batch = dataPoints.subList(
                    batchSize * i,
                    Math.min(batchSize * (i + 1), dataPoints.size()));
            boolean success = sendBatch(batch);

            if (success) {
                // The result is the timestamp of the final point in the last batch that went
                // through. This is the maximum only when the list is in ascending timestamp order,
                // and after a failure no later batch is tried.
                lastUploadedTimeStamp = batch.get(batch.size() - 1).timestamp;
            } else {
                return lastUploadedTimeStamp;
            }
        }
        return lastUploadedTimeStamp;
    }


    private <T extends DataPoint> boolean sendBatch(List<T> dataPoints) {
        Logger.log("Uploading to queue: " + queueUrl + " : " + dataPoints.get(0).getClass().getName());
        try {
            byte[] payloadBytes = PointPayloadEncoder.encode(dataPoints);

            // The type of the whole batch comes from the first point's class, so every point in
            // one call must share a class.
            ZDRDataType type = DataTypeMapper.toZdrDataType(dataPoints.get(0).getClass());
            if (type == null) {
                new IllegalArgumentException(String.format(
                        "Unknown DataPoint class %s", dataPoints.get(0).getClass().getName()));
                return false;
            }
            DataPointMessage dataPointMessage =
                    new DataPointMessage(type, sdkVersion, ByteBuffer.wrap(payloadBytes));
            dataPointMessage.clientType = ZDRClientType.android;
            dataPointMessage.setVersion((short)2);
            dataPointMessage.applicationId = applicationId;
            dataPointMessage.userId = userId;

            // TMemoryBuffer grows past its 1024-byte start as needed, and only its first length()
            // bytes hold the message, which is why the Base64 call passes that count rather than
            // the whole backing array.
            TMemoryBuffer membuffer = new TMemoryBuffer(1024);
            TProtocol protocol = new TBinaryProtocol(membuffer);
            dataPointMessage.write(protocol);
            final String base64DataPointMessage = Base64.encodeToString(
                    membuffer.getArray(), 0, membuffer.length(), Base64.DEFAULT);

            SendMessageRequest sendMessageRequest = new SendMessageRequest(
                    queueUrl, base64DataPointMessage);

            Logger.log(
                "Pts: %d Msg size: %d Type: %s",
                dataPoints.size(), base64DataPointMessage.length(),
                dataPoints.get(0).getClass().getName());
            sqsClient.sendMessage(sendMessageRequest);
            // Counted only after sendMessage returns, so a failed send adds nothing to bytesSent.
            bytesSent += base64DataPointMessage.length();
            return true;
        } catch (InvalidMessageContentsException e) {
            Logger.log("Invalid JSON encoding", e);
        } catch (AmazonServiceException e) {
            Logger.log("Amazon service could not receive data " +
                dataPoints.get(0).getClass().getName() + ". Num datapoints: " + dataPoints.size(), e);
        } catch (AmazonClientException e) {
            Logger.log("Amazon client could not send data", e);
        } catch (TException e) {
            Logger.log("Could not serialize the thrift message", e);
        }
        return false;
    }
}
