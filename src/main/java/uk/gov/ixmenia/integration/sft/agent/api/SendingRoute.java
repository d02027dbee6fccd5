/*
 * Describes a route that reads from a source and runs actions on it. Its settings cover filename
 * filtering, archiving or deleting after send, an error folder with error actions, cron schedules,
 * polling and a thread pool. The constructors chain, each adding a few settings to the one before
 * it, and any setting not passed keeps its field default. Class-level constraints check the
 * archive and delete pairing, the existence of buckets and the pool sizes, while field constraints
 * require a source and an error folder. The schedules and errorActions lists are copied when
 * stored and when returned.
 */
package uk.gov.ixmenia.integration.sft.agent.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.NotEmpty;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import uk.gov.ixmenia.integration.sft.agent.action.config.ActionContainer;
import uk.gov.ixmenia.integration.sft.agent.annotation.ArchiveAndDeleteMutualExclusive;
import uk.gov.ixmenia.integration.sft.agent.annotation.ArchiveAndErrorBucketsMustExist;
import uk.gov.ixmenia.integration.sft.agent.annotation.ValidThreadPoolConfiguration;

/**
 * callSuper is false, so fields held by Route are left out of equals and hashCode; toString
 * likewise omits them.
 */
@EqualsAndHashCode(callSuper = false)
@ToString
@ArchiveAndDeleteMutualExclusive
@ArchiveAndErrorBucketsMustExist
@ValidThreadPoolConfiguration
public class SendingRoute extends Route {
    public static final String DEFAULT_ARCHIVE_FOLDER = ".archive";

    @NotEmpty
    protected String source;
    /**
     * Defaults to "file" unless a constructor or setType replaces it.
     */
    protected String type = "file";
    @NotEmpty
    protected String errorFolder;
    @Valid
    private List<CronSchedule> schedules = new ArrayList<>();
    /**
     * Stays null unless one of the archive-folder constructors sets it.
     */
    private String archiveFolder;
    /**
     * The default pattern matches every filename.
     */
    private String filenameRegex = ".*";
    private boolean deleteOnSend;
    private boolean recursive;
    /**
     * Starts true while deleteOnSend starts false, and the ArchiveAndDeleteMutualExclusive
     * constraint judges the two together.
     */
    private boolean archiveOnSend = true;
    private int pollDelay;
    private int maxMessagesPerPoll;
    /**
     * Under Bean Validation, a null Integer passes DecimalMin, so only non-null values below 1 are
     * rejected here.
     */
    @DecimalMin("1")
    private Integer threadPoolSize = 1;
    @DecimalMin("1")
    private Integer maxThreadPoolSize = 1;
    private List<ActionContainer> errorActions = new ArrayList<>();

    public SendingRoute() {
    }

    public SendingRoute(String name, String source, String errorFolder, Collection<ActionContainer> actions) {
        super(name, actions);
        this.source = source;
        this.errorFolder = errorFolder;
    }

    /**
     * Builds on the four-argument constructor, then overrides the filename pattern and the delete
     * flag.
     */
    public SendingRoute(String name, String source, String errorFolder, Collection<ActionContainer> actions,
                        String filenameRegex, boolean deleteOnSend) {
        this(name, source, errorFolder, actions);
        this.filenameRegex = filenameRegex;
        this.deleteOnSend = deleteOnSend;
    }

    public SendingRoute(String name, String source, String errorFolder, Collection<ActionContainer> actions,
                        String filenameRegex, boolean deleteOnSend, String archiveFolder) {
        this(name, source, errorFolder, actions, filenameRegex, deleteOnSend);
        this.archiveFolder = archiveFolder;
    }

    /**
     * Has no delete parameter and always passes deleteOnSend as true; it also takes a List of
     * actions rather than a Collection.
     */
    public SendingRoute(String name, String source, String errorFolder,
                        List<ActionContainer> actions, String filenameRegex, String archiveFolder, String type,
                        int maxMessagesPerPoll, int pollDelay) {
        this(name, source, errorFolder, actions, filenameRegex, true, archiveFolder);
        this.pollDelay = pollDelay;
        this.maxMessagesPerPoll = maxMessagesPerPoll;
        this.type = type;
    }

    public SendingRoute(String name,
                        String source,
                        String errorFolder,
                        Collection<ActionContainer> actions,
                        String filenameRegex,
                        boolean deleteOnSend,
                        String archiveFolder,
                        String type,
                        Collection<CronSchedule> schedules) {
        this(name, source, errorFolder, actions, filenameRegex, deleteOnSend, archiveFolder);
        this.type = type;
        // Copies the given schedules, so later changes to the caller's collection do not reach
        // this route; a null collection throws NullPointerException.
        this.schedules = new ArrayList<>(schedules);
    }

    @JsonProperty
    public String getSource() {
        return source;
    }

    @JsonProperty
    public String getErrorFolder() {
        return errorFolder;
    }

    @JsonProperty
    public String getArchiveFolder() {
        return archiveFolder;
    }

    @JsonProperty
    public String getFilenameRegex() {
        return filenameRegex;
    }

    @JsonProperty("deleteOnSend")
    public boolean isDeleteOnSend() {
        return deleteOnSend;
    }

    @JsonProperty
    public boolean isRecursive() {
        return recursive;
    }

    /**
     * This setter and the ones below are the only way to change these settings after construction,
     * since no constructor takes them.
     */
    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public boolean isArchiveOnSend() {
        return archiveOnSend;
    }

    public void setArchiveOnSend(boolean archiveOnSend) {
        this.archiveOnSend = archiveOnSend;
    }

    public Integer getThreadPoolSize() {
        return threadPoolSize;
    }

    public void setThreadPoolSize(Integer threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    public Integer getMaxThreadPoolSize() {
        return maxThreadPoolSize;
    }

    public void setMaxThreadPoolSize(Integer maxThreadPoolSize) {
        this.maxThreadPoolSize = maxThreadPoolSize;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPollDelay() {
        return pollDelay;
    }

    public int getMaxMessagesPerPoll() {
        return maxMessagesPerPoll;
    }

    public List<ActionContainer> getErrorActions() {
        // Returns a fresh copy, so adding to or removing from the result leaves the route's own
        // list unchanged.
        return new ArrayList<>(errorActions);
    }

    public void setErrorActions(Collection<ActionContainer> errorActions) {
        // Copies the input, so a null collection throws NullPointerException and later changes to
        // the caller's collection are not seen.
        this.errorActions = new ArrayList<>(errorActions);
    }

    @JsonProperty
    public List<CronSchedule> getSchedules() {
        // Returns a copy as well; schedules can only be supplied through the constructor that
        // takes them.
        return new ArrayList<>(schedules);
    }
}
