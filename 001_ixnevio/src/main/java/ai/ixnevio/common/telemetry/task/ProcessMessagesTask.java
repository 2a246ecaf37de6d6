/*
 * Runs one cycle of draining the telemetry queue and sending it to the backend on each call to
 * run. If the internet is reachable, it reads up to 20 messages, drops those outside the age
 * rules, tags the rest with user_id, and sends them over gRPC if the channel was last found ready,
 * otherwise over HTTP. The batch stays in the telemetryData field between these steps. If delivery
 * throws, the finally block retries it once over HTTP, and if that retry fails too, the batch is
 * discarded. Channel readiness is cached and refreshed only after CHANNEL_CHECK_INTERVAL_MILLIS.
 */
package ai.ixnevio.common.telemetry.task;

import ai.ixnevio.common.http.InternetConnectionUtil;
import ai.ixnevio.common.http.ProxySettings;
import ai.ixnevio.common.telemetry.constants.TelemetryConstants;
import ai.ixnevio.common.telemetry.exception.HttpCallInitException;
import ai.ixnevio.common.telemetry.model.MessageRequest;
import ai.ixnevio.common.telemetry.model.Severity;
import ai.ixnevio.common.telemetry.model.TelemetryData;
import ai.ixnevio.common.telemetry.persistance.MessageReader;
import ai.ixnevio.common.telemetry.publish.MessagePublisher;
import ai.ixnevio.common.telemetry.rest.client.TelemetryHttpClient;

import com.google.common.base.Strings;
import com.google.protobuf.Timestamp;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import net.openhft.chronicle.core.threads.CleaningThreadLocal;

@Slf4j
public class ProcessMessagesTask implements Runnable {

    private final MessagePublisher messagePublisher;
    private final MessageReader messageReader;
    @Getter
    private final ProxySettings proxySettings;
    /**
     * Read for every message tagged in readNextMessage, so a change applies from the next message
     * read.
     */
    @Setter
    private String userId;
    private final String telemetryHost;
    /**
     * Upper limit on kept messages per run; any further queued messages wait for later runs.
     */
    private final static int BATCH_SIZE = 20;
    /**
     * Limit on read failures within one fetch; reaching it ends the loop and moves the reader to
     * the end of the queue, skipping the unread messages.
     */
    private final static int MAX_NUMBER_OF_EXCEPTIONS_READING_MESSAGES = 100;

    // Connection exception codes that are considered as not erroneous and will likely be resolved via retries
    private final static Set<Status.Code> nonErrorCodes = Set.of(Status.Code.UNAVAILABLE, Status.Code.CANCELLED);

    /**
     * Batch for the current run, shared by fetch, gRPC publish and the HTTP path; it is replaced,
     * not cleared in place, after a successful HTTP send or a failed retry.
     */
    private List<TelemetryData> telemetryData = new ArrayList<>();
    private final TelemetryHttpClient telemetryHttpClient;
    /**
     * Starting at 0 makes the first publish query the channel instead of relying on the default
     * false.
     */
    private Long lastChannelCheckTime = 0L;
    private boolean channelReady = false;

    public ProcessMessagesTask(MessageReader messageReader,
                               MessagePublisher messagePublisher,
                               String userId,
                               String telemetryHost,
                               TelemetryHttpClient telemetryHttpClient,
                               ProxySettings proxySettings) {
        this.proxySettings = proxySettings;
        this.messagePublisher = messagePublisher;
        this.messageReader = messageReader;
        this.userId = userId;
        this.telemetryHost = telemetryHost;
        this.telemetryHttpClient = telemetryHttpClient;
    }

    @Override
    public void run() {
        boolean isProcessed = false;
        try {
            // Without connectivity the run neither reads nor sends, and the messages stay in the
            // queue for a later run.
            if(InternetConnectionUtil.internetAvailable(proxySettings)) {
                extractAndPublishLogs();
                // Set only when extract and publish return normally, so any exception leaves the
                // batch for the retry in finally.
                isProcessed = true;
            }
        } catch (StatusRuntimeException e) {

            // Channel shutdown exceptions can occur periodically during deployments, etc and it is expected that
            // the channel should quickly come back up and process the next time, so this should not be logged as error.
            if(nonErrorCodes.contains(e.getStatus().getCode())) {
                log.debug("Exception with status code {} caught while connecting to telemetry backend servers at {}, will retry next cycle",
                        e.getStatus().getCode().name(),
                        telemetryHost,
                        e);
            } else {
                log.error("Exception caught while connecting to telemetry backend servers at {}", telemetryHost, e);
            }
        }
        catch (Exception e) {
            // Other failures, including HttpCallInitException from the HTTP path, are logged at
            // debug level and left to the retry in finally.
            log.debug("Exception caught while running telemetry background task.", e);
        }
        finally {
            try {
                if(InternetConnectionUtil.internetAvailable(proxySettings)) {
                    // Retries a batch that was fetched but not delivered. For example, if gRPC
                    // publish throws UNAVAILABLE while holding 20 messages, those 20 are sent over
                    // HTTP here.
                    if(!telemetryData.isEmpty() && !isProcessed) {
                        sendTelemetryDataUsingHttpCall();
                    }
                }
            }catch(Exception e){
                log.warn("Exception caught while retry of telemetry background task", e);
                if(!telemetryData.isEmpty()) {
                    log.warn("Exception caught while retry of telemetry background task - data will be lost: {}", telemetryData, e);
                }
                // The list is replaced so a later run does not resend it; the messages have
                // already been read from the queue and are gone.
                telemetryData = new ArrayList<>();
            }
        }
        CleaningThreadLocal.cleanupNonCleaningThreads();
    }

    private void extractAndPublishLogs() throws HttpCallInitException {
        telemetryData = fetchMessages();
        log.debug("Captured {} messages from queue, remaining {} messages", telemetryData.size(), messageReader.numberOfMessagesAvailable());
        // An empty read skips publishing, including the channel check.
        if (!telemetryData.isEmpty()) {
            publishLogs();
        }
    }

    private void publishLogs() throws HttpCallInitException {
        // Updates channelReady only after the interval has passed; otherwise the cached value
        // picks the route.
        checkChannelForSendingData();
        if (channelReady) {
            if(!telemetryData.isEmpty()){
                this.messagePublisher.publishMessages(telemetryData);
            }
        } else {
            // A failure here throws, and run's finally block then tries HTTP once more before
            // dropping the batch.
            sendTelemetryDataUsingHttpCall();
        }
    }
    
    private void checkChannelForSendingData() {
        // Checks connection state every 10 secs
        if(System.currentTimeMillis() - lastChannelCheckTime > TelemetryConstants.CHANNEL_CHECK_INTERVAL_MILLIS) {
            // A check that throws counts as not ready, and the finally block records the time
            // either way, so a failing check is not repeated until the interval passes again.
            try {
                channelReady = this.messagePublisher.isChannelReady();
            } catch (StatusRuntimeException e) {
                // Channel shutdown exceptions can occur periodically during deployments, etc and it is expected that
                // the channel should quickly come back up and process the next time, so this should not be logged as error.
                if(nonErrorCodes.contains(e.getStatus().getCode())) {
                    log.debug("Exception with status code {} caught while connecting to telemetry backend servers at {}, will retry next cycle",
                            e.getStatus().getCode().name(),
                            telemetryHost,
                            e);
                } else {
                    log.warn("Exception caught while connecting to telemetry backend servers at {}", telemetryHost, e);
                }
                channelReady = false;
            } finally {
                lastChannelCheckTime = System.currentTimeMillis();
            }
        }
    }

    private void sendTelemetryDataUsingHttpCall() throws HttpCallInitException {
        if(telemetryData.isEmpty()) {
            return;
        }
        List<TelemetryData> telemetryDataForHttpCall = new ArrayList<>();
        // Adding sent_via_http flag to differentiate between data sent via grpc and http
        for(TelemetryData entry : telemetryData){
            TelemetryData.Builder modifiedMessageBuilder = entry.toBuilder();
            // putLabel replaces any existing value, so a batch already labelled by a failed first
            // attempt gets the same label on the retry.
            modifiedMessageBuilder.putLabel("sent_via_http", "true");
            TelemetryData finalData = modifiedMessageBuilder.build();
            telemetryDataForHttpCall.add(finalData);
        }
        // The field now holds the labelled copies, so a retry from run resends those and the
        // failure log prints them.
        this.telemetryData = telemetryDataForHttpCall;
        MessageRequest messageRequest =
                MessageRequest.newBuilder()
                        .addAllData(this.telemetryData)
                        .build();
        try {
            boolean isSuccessful = telemetryHttpClient.sendTelemetryDataUsingHttpCall(messageRequest);
            if (!isSuccessful) {
                // A false result follows the same path as an I/O failure, so the caller's retry
                // runs.
                throw new HttpCallInitException("Failed to send logs via HTTP");
            }
            // Cleared only on success, so run's finally block sees an empty list and does not
            // resend.
            telemetryData = new ArrayList<>();
        }catch (SocketTimeoutException socketTimeoutException){
            // This generally means the post method has been called with telemetry, and we are waiting for the response
            log.warn("Read Time out during http call for telemetry", socketTimeoutException);
            throw new HttpCallInitException("Read Time out during http call for telemetry");
        } catch (IOException e) {
            // Like the timeout above, this is thrown so run() sees the failure and retries in finally.
            log.warn("error in Http call from telemetry : ",e);
            throw new HttpCallInitException("error in Http call from telemetry");
        }
    }


    private List<TelemetryData> fetchMessages(){
        List<TelemetryData> telemetryDataList = new ArrayList<>();
        int numberOfExceptions = 0;

        // Reads at least once and stops on an empty queue, 20 kept messages or 100 failures.
        // Messages that are dropped by the age rules or read as null do not count toward the 20,
        // so one run may consume more than 20 entries.
        do{
            try{
                TelemetryData message = readNextMessage();
                if (message != null) {
                    telemetryDataList.add(message);
                }
            } catch (EndOfQueueException e) {
                break;
            } catch(Exception e) {
                numberOfExceptions++;
                log.error("Exception reading message from the queue", e);
            }
        } while(telemetryDataList.size() < BATCH_SIZE && numberOfExceptions < MAX_NUMBER_OF_EXCEPTIONS_READING_MESSAGES);

        // MessageReader's tailer can fall behind if there is an issue writing to the queue, so in the case
        // of many consecutive exceptions, we are forcing to tailor to jump to end of the queue
        if(numberOfExceptions >= MAX_NUMBER_OF_EXCEPTIONS_READING_MESSAGES) {
            log.error("A lot of consecutive exceptions happens reading chronicle queue, forcing tailor to jump to end of queue");
            messageReader.jumpToEnd();
        }

        return telemetryDataList;
    }

    private TelemetryData readNextMessage() throws EndOfQueueException {
        // An empty queue is signalled by exception rather than null, because null already means a
        // message was skipped.
        if (!messageReader.isNewMessageAvailable()) {
            throw new EndOfQueueException();
        }

        TelemetryData message = messageReader.readMessage();
        if(message == null) {
             return null;
        }
        
        if (messageIsWithinIxnevioPolicy(message)) {
            TelemetryData.Builder modifiedMessageBuilder = message.toBuilder();
            // Uses the current userId, or "UNKNOWN" when it is null or empty; the message's other
            // labels are kept and any earlier user_id is overwritten.
            modifiedMessageBuilder.putLabel("user_id", Strings.isNullOrEmpty(userId) ? "UNKNOWN" : userId);
            return modifiedMessageBuilder.build();
        } else {
            log.warn("Discarding message that is older than 7 days ago (timestamp: {})", message.getTimeStamp());
            return null;
        }

    }

    /**
     * Keeps messages within 3 days, and ERROR or WARNING log messages up to 7 days. For example, a
     * 5-day-old WARNING is kept while a 5-day-old message of another severity is dropped; anything
     * past 7 days is dropped.
     */
    private boolean messageIsWithinIxnevioPolicy(TelemetryData message) {
        boolean messageIsOlderThanSevenDays = messageIsOlderThan(message, 7);
        boolean messageIsOlderThanThreeDays = messageIsOlderThan(message, 3);
        boolean isImportantErrorMessage = messageIsLogDataAndIsImportantMessage(message);
        if (messageIsOlderThanSevenDays) {  // METRIC, ERROR, LOG
            return false;
        }
        if (messageIsOlderThanThreeDays && !isImportantErrorMessage) { // METRIC, LOG
            return false;
        }
        return true; // 0-3 days
    }

    private boolean messageIsLogDataAndIsImportantMessage(TelemetryData message) {
        Severity severity = message.getLogData().getSeverity();
        return severity == Severity.ERROR || severity == Severity.WARNING;
    }

    private boolean messageIsOlderThan(TelemetryData message, int numberOfDays) {
        Timestamp messageTimestamp = message.getTimeStamp();
        Instant messageInstant = Instant.ofEpochSecond(messageTimestamp.getSeconds(), messageTimestamp.getNanos());

        // The cutoff is midnight UTC of the day N days back, not exactly N×24 hours. At 15:00 UTC,
        // the 7-day cutoff lies about 7 days and 15 hours in the past.
        Instant numberOfDaysAgo = Instant.now()
                .minus(numberOfDays, ChronoUnit.DAYS)
                .truncatedTo(ChronoUnit.DAYS);

        return messageInstant.isBefore(numberOfDaysAgo);
    }

}
