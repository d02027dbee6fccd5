/*
 * Configuration holder for a sending route. It adds to Route a source, error and archive folders,
 * a filename pattern, polling, thread-pool and schedule settings, and a separate list of error
 * actions. The field constraints and the three class-level annotations decide what counts as a
 * valid instance, and the Jackson-annotated getters expose fields under their property names. Each
 * constructor calls the shorter one and then sets its extra fields, so anything left unset keeps
 * its declared default. equals and hashCode both start from Route's version and then cover the
 * same set of fields.
 */
package uk.gov.ixmenia.integration.sft.agent.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.DecimalMin;

import org.hibernate.validator.constraints.NotEmpty;

import uk.gov.ixmenia.integration.sft.agent.annotation.ArchiveAndDeleteMutualExclusive;
import uk.gov.ixmenia.integration.sft.agent.annotation.ArchiveAndErrorBucketsMustExist;
import uk.gov.ixmenia.integration.sft.agent.annotation.ValidThreadPoolConfiguration;
import uk.gov.ixmenia.integration.sft.agent.config.ActionContainer;

@ArchiveAndDeleteMutualExclusive
@ArchiveAndErrorBucketsMustExist
@ValidThreadPoolConfiguration
public class SendingRoute extends Route {

    /**
     * A public constant for callers. Nothing in this class assigns it to archiveFolder, which
     * stays null unless a constructor argument sets it.
     */
    public static final String DEFAULT_ARCHIVE_FOLDER = ".archive";

    /**
     * NotEmpty rejects both null and the empty string, so a route made with the no-argument
     * constructor fails validation until source and errorFolder are filled in.
     */
    @NotEmpty
    protected String source;

    /**
     * Defaults to "file". Only the last two constructors and setType change it.
     */
    protected String type = "file";

    @NotEmpty
    protected String errorFolder;

    /**
     * Valid cascades validation into each CronSchedule in the list; a null list is simply not
     * checked.
     */
    @Valid
    private List<CronSchedule> schedules;

    private String archiveFolder;

    /**
     * The default ".*" matches every name, so a route built without a pattern places no
     * restriction on filenames.
     */
    private String filenameRegex = ".*";

    private boolean deleteOnSend;

    private boolean recursive;

    /**
     * archiveOnSend starts true while deleteOnSend starts false. No constructor sets
     * archiveOnSend; only its setter changes it.
     */
    private boolean archiveOnSend = true;

    /**
     * Both default to 0 and change only through the polling constructor or their setters. Nothing
     * here checks their range.
     */
    private int pollDelay;
    private int maxMessagesPerPoll;

    /**
     * DecimalMin("1") rejects 0 and negative values, but it lets null through, so
     * setThreadPoolSize(null) still passes this field's check.
     */
    @DecimalMin("1")
    private Integer threadPoolSize = 1;

    @DecimalMin("1")
    private Integer maxThreadPoolSize = 1;

    /**
     * Null unless setErrorActions is called, because no constructor takes this list.
     */
    private List<ActionContainer> errorActions;

    public SendingRoute() {
    }

    public SendingRoute(final String name, final String source, final String errorFolder,
                        final List<ActionContainer> actions) {
        super(name, actions);
        this.source = source;
        this.errorFolder = errorFolder;
    }

    public SendingRoute(final String name, final String source, final String errorFolder,
                        final List<ActionContainer> actions, final String filenameRegex,
                        final boolean deleteOnSend) {
        this(name, source, errorFolder, actions);
        this.filenameRegex = filenameRegex;
        this.deleteOnSend = deleteOnSend;
    }

    public SendingRoute(final String name, final String source, final String errorFolder,
                        final List<ActionContainer> actions, final String filenameRegex,
                        final boolean deleteOnSend, final String archiveFolder) {
        this(name, source, errorFolder, actions, filenameRegex, deleteOnSend);
        this.archiveFolder = archiveFolder;
    }

    /**
     * This overload passes true for deleteOnSend, so a route built with it always has deleteOnSend
     * set, with no parameter to turn it off.
     */
    public SendingRoute(final String name, final String source, final String errorFolder,
                        final List<ActionContainer> actions, final String filenameRegex,
                        final String archiveFolder, final String type, int maxMessagesPerPoll, int pollDelay) {
        this(name, source, errorFolder, actions, filenameRegex, true, archiveFolder);
        this.pollDelay = pollDelay;
        this.maxMessagesPerPoll = maxMessagesPerPoll;
        this.type = type;
    }

    /**
     * Unlike the previous overload, this one takes deleteOnSend as given and sets schedules, but
     * it leaves pollDelay and maxMessagesPerPoll at 0.
     */
    public SendingRoute(final String name, final String source, final String errorFolder,
                        final List<ActionContainer> actions, final String filenameRegex,
                        final boolean deleteOnSend, final String archiveFolder, final String type,
                        final List<CronSchedule> schedules) {
        this(name, source, errorFolder, actions, filenameRegex, deleteOnSend, archiveFolder);
        this.type = type;
        this.schedules = schedules;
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

    public void setThreadPoolSize(final Integer threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    public Integer getMaxThreadPoolSize() {
        return maxThreadPoolSize;
    }

    public void setMaxThreadPoolSize(final Integer maxThreadPoolSize) {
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

    public void setPollDelay(int pollDelay) {
        this.pollDelay = pollDelay;
    }

    public int getMaxMessagesPerPoll() {
        return maxMessagesPerPoll;
    }

    public void setMaxMessagesPerPoll(int maxMessagesPerPoll) {
        this.maxMessagesPerPoll = maxMessagesPerPoll;
    }

    public List<ActionContainer> getErrorActions() {
        return errorActions;
    }

    public void setErrorActions(List<ActionContainer> errorActions) {
        this.errorActions = errorActions;
    }

    @JsonProperty
    public List<CronSchedule> getSchedules() {
        return schedules;
    }

    public void setSchedules(List<CronSchedule> schedules) {
        this.schedules = schedules;
    }

    /**
     * Prints the inherited name plus this class's fields, except recursive and archiveOnSend.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("name", name)
            .add("type", type)
            .add("source", source)
            .add("archiveFolder", archiveFolder)
            .add("errorFolder", errorFolder)
            .add("filenameRegex", filenameRegex)
            .add("deleteOnSend", deleteOnSend)
            .add("threadPoolSize", threadPoolSize)
            .add("maxThreadPoolSize", maxThreadPoolSize)
            .add("pollDelay", pollDelay)
            .add("maxMessagesPerPoll", maxMessagesPerPoll)
            .add("errorActions", errorActions)
            .add("schedules", schedules)
            .toString();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        // With instanceof, an instance of a subclass can compare equal to a SendingRoute when all
        // the compared fields match.
        if (!(other instanceof SendingRoute)) {
            return false;
        }
        // Route's own fields are compared first, so two routes that differ only in inherited
        // fields are unequal.
        if(!super.equals(other)) {
            return false;
        }
        final SendingRoute that = (SendingRoute) other;
        return deleteOnSend == that.deleteOnSend &&
            Objects.equals(source, that.source) &&
            Objects.equals(recursive, that.recursive) &&
            Objects.equals(archiveOnSend, that.archiveOnSend) &&
            Objects.equals(type, that.type) &&
            Objects.equals(archiveFolder, that.archiveFolder) &&
            Objects.equals(errorFolder, that.errorFolder) &&
            Objects.equals(filenameRegex, that.filenameRegex) &&
            Objects.equals(threadPoolSize, that.threadPoolSize) &&
            Objects.equals(maxThreadPoolSize, that.maxThreadPoolSize) &&
            Objects.equals(pollDelay, that.pollDelay) &&
            Objects.equals(maxMessagesPerPoll, that.maxMessagesPerPoll) &&
            Objects.equals(errorActions, that.errorActions) &&
            Objects.equals(schedules, that.schedules);
    }

    @Override
    public int hashCode() {
        // Hashes the same set of fields that equals compares, with Route's hash folded in first.
        return Objects.hash(super.hashCode(), type, source, archiveFolder, errorFolder, filenameRegex, deleteOnSend,
            recursive, threadPoolSize, maxThreadPoolSize, pollDelay, maxMessagesPerPoll, errorActions, schedules,
            archiveOnSend);
    }

}
