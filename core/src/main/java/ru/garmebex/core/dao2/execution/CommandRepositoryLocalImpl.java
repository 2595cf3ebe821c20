/*
 * Stores commands on disk, with one lineardb DB per module configuration id inside a single
 * folder, and answers queries on them by position, by execution context and by creation time.
 * Holders are created lazily and cached in a concurrent map keyed by configuration id, and every
 * query reaches its DB through getDB, which also opens it. The service init has to run before any
 * record is read, because fromByte resolves configurations and contexts through those services.
 * Commands are written by sync, and stop closes and forgets every holder.
 */
package ru.garmebex.core.dao2.execution;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seits.projects.lineardb.DB;
import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.core.dto.entity.cfg.ModuleConfiguration;
import ru.garmebex.core.dto.entity.execution.Command;
import ru.garmebex.core.dto.entity.execution.ExecutionContext;
import ru.garmebex.core.dto.entity.execution.ProcessAction;
import ru.garmebex.core.dto.entity.execution.ProcessActionMessage;
import ru.garmebex.core.other.exceptions.RepositoryException;
import ru.garmebex.core.other.utils.ValueUtils;
import ru.garmebex.core.service.cfg.ModuleConfigurationService;
import ru.garmebex.core.service.execution.ExecutionContextService;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.processor.other.utils.MapUtils;

public class CommandRepositoryLocalImpl implements CommandRepositoryLocal {
    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Passed to each DB and handed back as the ver argument of every codec lambda; none of the
     * codecs in this class branch on it.
     */
    private static final int DB_VER = 1;

    private final String directoryDataCommand;

    private ModuleConfigurationService moduleConfigurationService;

    private ExecutionContextService executionContextService;
    private Processor processor;

    /**
     * One holder per configuration id; entries are added by getDBPrivateSync and removed by sync
     * on an empty list and by stop.
     */
    private final Map<Long, DBHolder> dbMap;

    /**
     * Shared by every holder; each DB is named by its configuration id, and init looks for its
     * .idx and .dat files here.
     */
    private final File folder;

    public CommandRepositoryLocalImpl(String directoryDataCommand) {
        this.directoryDataCommand = directoryDataCommand;
        this.dbMap = new ConcurrentHashMap<>();
        this.folder = new File(directoryDataCommand);
    }

    /**
     * Must run before any read, since fromByte calls the two services and the processor set here.
     */
    public void init(ModuleConfigurationService moduleConfigurationService,
                     ExecutionContextService executionContextService,
                     Processor processor) {
        this.moduleConfigurationService = moduleConfigurationService;
        this.executionContextService = executionContextService;
        this.processor = processor;
    }

    @Override
    public Command findOne(Command.ElementPK id) {
        // Returns null when no record exists at that position; getDB throws RepositoryException if
        // the DB cannot be opened.
        return getDB(id.getConfiguration().getId()).getCommandDB().findById(id.getPosition()).orElse(null);
    }

    /**
     * The start is clamped to size so subList never gets start > end. With size 25 and
     * pageSize 10, page 2 gives 20..25 and page 3 gives 25..25, an empty page. With size 0 both
     * bounds are 0 and the page is empty.
     */
    private int getStartPosition(int pageNumber, int pageSize, int size) {
        return Math.min(pageNumber * pageSize, size);
    }

    /**
     * The end is exclusive for subList: page 0 of size 10 over 25 ids gives 0..10. A negative page
     * number gives negative bounds and makes subList throw.
     */
    private int getEndPosition(int pageNumber, int pageSize, int size) {
        return Math.min(pageNumber * pageSize + pageSize, size);
    }

    @Override
    public List<Command> findByConfigurationIdOrderByPositionDesc(Long configurationId, int pageNumber, int pageSize) {
        DBHolder db = getDB(configurationId);
        List<Long> idsAll = db.getCommandDB().getIdsAll();
        // Descending order puts the newest positions on page 0.
        idsAll.sort(Comparator.reverseOrder());
        List<Long> ids = idsAll.subList(getStartPosition(pageNumber, pageSize, idsAll.size()),
                getEndPosition(pageNumber, pageSize, idsAll.size()));
        // On an empty page min and max are both 0, so the range read below covers 0..1, and the
        // filter drops anything it finds because ids is empty.
        long min = ids.stream().mapToLong(v -> v).min().orElse(0L);
        long max = ids.stream().mapToLong(v -> v).max().orElse(0L);
        // One range read covers the whole page. The end is exclusive, hence max + 1.
        List<Command> byPositionInRange = db.getCommandDB().findByIdInRange(min, max + 1);
        // Only ids of this page are kept. The re-sort after this does not rely on the order the DB
        // returns.
        byPositionInRange = byPositionInRange.stream().filter(c -> ids.contains(c.getPosition())).collect(Collectors.toList());
        Comparator<Command> comparator = Comparator.comparing(Command::getPosition).reversed();
        byPositionInRange.sort(comparator);
        return byPositionInRange;
    }

    @Override
    public int countByConfigurationId(Long configurationId) {
        return getDB(configurationId).getCommandDB().getCount();
    }

    @Override
    public List<Command> findByExecutionContextIdOrderByPositionDesc(Long executionContextId, int pageNumber, int pageSize) {
        // The context is only used to find which configuration's DB holds its commands; an unknown
        // id raises NotFindException.
        long configurationId = processor.getExecutionContextService().findOne(executionContextId)
                .map(IExecutionContextBean::getConfigurationId)
                .orElseThrow(() -> new NotFindException("ExecutionContext"));
        DBHolder db = getDB(configurationId);
        // Scans the values of every record, comparing element 2 of each list with the context id.
        // The ids are positions, since the DB uses Command::getPosition as its id.
        List<Long> idsByFilter = db.getCommandDB().findIdsByFilter((ver, list) -> Objects.equals(list.get(2), executionContextId));
        idsByFilter.sort(Comparator.reverseOrder());
        List<Long> ids = idsByFilter.subList(getStartPosition(pageNumber, pageSize, idsByFilter.size()), getEndPosition(pageNumber, pageSize, idsByFilter.size()));
        long min = ids.stream().mapToLong(v -> v).min().orElse(0L);
        long max = ids.stream().mapToLong(v -> v).max().orElse(0L);
        // The range can also contain commands of other contexts. For example, page ids 5 and 9
        // load positions 5 to 9, including 6, 7 and 8 of another context, which the next line
        // removes.
        List<Command> byPositionInRange = db.getCommandDB().findByIdInRange(min, max + 1);
        byPositionInRange = byPositionInRange.stream().filter(c -> ids.contains(c.getPosition())).collect(Collectors.toList());
        Comparator<Command> comparator = Comparator.comparing(Command::getPosition).reversed();
        byPositionInRange.sort(comparator);
        return byPositionInRange;
    }

    @Override
    public int countByExecutionContextId(Long executionContextId) {
        long configurationId = processor.getExecutionContextService().findOne(executionContextId)
                .map(IExecutionContextBean::getConfigurationId)
                .orElseThrow(() -> new NotFindException("ExecutionContext"));
        return getDB(configurationId).getCommandDB().findIdsByFilter((ver, list) -> Objects.equals(list.get(2), executionContextId)).size();
    }

    @Override
    public List<Command> findByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(Long configurationId, Long startPosition, Long endPosition) {
        // The bounds (start, end] become the half-open [start + 1, end + 1): start 10 and end 20
        // read 11..21, which yields positions 11 to 20.
        return getDB(configurationId).getCommandDB().findByIdInRange(startPosition + 1, endPosition + 1).stream()
                .sorted(Comparator.comparing(Command::getPosition))
                .collect(Collectors.toList());
    }

    @Override
    public List<Long> findIdsByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(Long configurationId, Long startPosition, Long endPosition) {
        // Same bounds as above, but only ids are read and no command is decoded.
        return getDB(configurationId).getCommandDB().findIdsByIdInRange(startPosition + 1, endPosition + 1).stream()
                .sorted()
                .collect(Collectors.toList());
    }

    @Override
    public List<Command> findByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(Long configurationId, Long startPosition, Long endPosition, int pageNumber, int pageSize) {
        DBHolder db = getDB(configurationId);
        // Because the ids come from a contiguous position range, a page's range read holds little
        // beyond the page itself; the contains filter still trims it.
        List<Long> idsByIdInRange = db.getCommandDB().findIdsByIdInRange(startPosition + 1, endPosition + 1);
        Collections.sort(idsByIdInRange);
        List<Long> ids = idsByIdInRange.subList(getStartPosition(pageNumber, pageSize, idsByIdInRange.size()), getEndPosition(pageNumber, pageSize, idsByIdInRange.size()));
        long min = ids.stream().mapToLong(v -> v).min().orElse(0L);
        long max = ids.stream().mapToLong(v -> v).max().orElse(0L);
        List<Command> byPositionInRange = db.getCommandDB().findByIdInRange(min, max + 1);
        byPositionInRange = byPositionInRange.stream().filter(c -> ids.contains(c.getPosition())).collect(Collectors.toList());
        byPositionInRange.sort(Comparator.comparing(Command::getPosition));
        return byPositionInRange;
    }

    @Override
    public List<Command> findByExecutionContextIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(Long executionContextId, Long startPosition, Long endPosition, int pageNumber, int pageSize) {
        long configurationId = processor.getExecutionContextService().findOne(executionContextId)
                .map(IExecutionContextBean::getConfigurationId)
                .orElseThrow(() -> new NotFindException("ExecutionContext"));
        DBHolder db = getDB(configurationId);
        // Element 0 is cast to Long and treated as the position, keeping start < position <= end
        // together with the context match.
        List<Long> idsByFilter = db.getCommandDB().findIdsByFilter((ver, list) -> Objects.equals(list.get(2), executionContextId)
                && startPosition.compareTo((Long) list.get(0)) < 0 && endPosition.compareTo((Long) list.get(0)) >= 0);
        Collections.sort(idsByFilter);
        List<Long> ids = idsByFilter.subList(getStartPosition(pageNumber, pageSize, idsByFilter.size()), getEndPosition(pageNumber, pageSize, idsByFilter.size()));
        long min = ids.stream().mapToLong(v -> v).min().orElse(0L);
        long max = ids.stream().mapToLong(v -> v).max().orElse(0L);
        List<Command> byPositionInRange = db.getCommandDB().findByIdInRange(min, max + 1);
        byPositionInRange = byPositionInRange.stream().filter(c -> ids.contains(c.getPosition())).collect(Collectors.toList());
        byPositionInRange.sort(Comparator.comparing(Command::getPosition));
        return byPositionInRange;
    }

    @Override
    public List<Command> findByConfigurationIdAndCreatedBetweenOrderByPositionAsc(Long configurationId, Date createdFrom, Date createdTo) {
        // A null from becomes 0 and a null to becomes the current time. The bounds are matched
        // against realTimeCreated through getDate, and the result keeps the order the DB returns.
        return getDB(configurationId).getCommandDB().findByDateInRange(createdFrom != null ? createdFrom.getTime() : 0L, createdTo != null ? createdTo.getTime() : System.currentTimeMillis());
    }

    @Override
    public List<Command> findByExecutionContextIdAndCreatedBetweenOrderByPositionAsc(Long executionContextId, Date createdFrom, Date createdTo) {
        long configurationId = processor.getExecutionContextService().findOne(executionContextId)
                .map(IExecutionContextBean::getConfigurationId)
                .orElseThrow(() -> new NotFindException("ExecutionContext"));
        // Commands whose context was not resolved in fromByte have a null context and are dropped
        // here.
        return getDB(configurationId).getCommandDB().findByDateInRange(createdFrom != null ? createdFrom.getTime() : 0L, createdTo != null ? createdTo.getTime() : System.currentTimeMillis())
                .stream()
                .filter(c -> c.getExecutionContext() != null && Objects.equals(c.getExecutionContext().getId(), executionContextId))
                .collect(Collectors.toList());
    }

    @Override
    public int countByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqual(Long configurationId, Long startPosition, Long endPosition) {
        // Counts ids only, without decoding any command.
        return getDB(configurationId).getCommandDB().findIdsByIdInRange(startPosition + 1, endPosition + 1).size();
    }

    @Override
    public int countByExecutionContextIdAndPositionGreaterThanAndPositionLessThanEqual(Long executionContextId, Long startPosition, Long endPosition) {
        long configurationId = processor.getExecutionContextService().findOne(executionContextId)
                .map(IExecutionContextBean::getConfigurationId)
                .orElseThrow(() -> new NotFindException("ExecutionContext"));
        // Scans every record, like the paged variant, but only the size is used.
        return getDB(configurationId).getCommandDB().findIdsByFilter((ver, list) -> Objects.equals(list.get(2), executionContextId)
                && startPosition.compareTo((Long) list.get(0)) < 0 && endPosition.compareTo((Long) list.get(0)) >= 0).size();
    }

    @Override
    public long count(long cfgId) {
        return getDB(cfgId).getCommandDB().getCount();
    }

    @Override
    public void delete(Command.ElementPK id) {
        try {
            getDB(id.getConfiguration().getId()).getCommandDB().delete(id.getPosition());
        } catch (IOException e) {
            throw new RepositoryException("delete", e);
        }
    }

    @Override
    public void delete(Command entity) {
        // Builds the key from the entity's own configuration and position.
        delete(new Command.ElementPK(entity.getConfiguration(), entity.getPosition()));
    }

    @Override
    public void deleteAllByConfigurationIdAndCreatedLessThanEqual(Long configurationId, Date created) {
        DBHolder db = getDB(configurationId);
        // The + 1 makes created inclusive, giving dates 0..created.
        List<Long> idsByDateInRange = db.getCommandDB().findIdsByDateInRange(0L, created.getTime() + 1);
        if (!idsByDateInRange.isEmpty()) {
            try {
                // Deletes by position, not by date: every command whose position is at most the
                // largest position among the matches is removed. The + 1 turns the less-than bound
                // into at most.
                db.getCommandDB().deleteByIdLessThen(idsByDateInRange.stream().mapToLong(v -> v).max().orElse(0L) + 1);
            } catch (IOException e) {
                throw new RepositoryException("delete", e);
            }
        }
    }

    @Override
    public void deleteAllByConfigurationIdAndPositionLessThanEqual(Long configurationId, Long position) {
        DBHolder db = getDB(configurationId);
        try {
            // The + 1 makes position inclusive, so position 7 removes 1 to 7.
            db.getCommandDB().deleteByIdLessThen(position + 1);
        } catch (IOException e) {
            throw new RepositoryException("delete", e);
        }
    }

    @Override
    public void init(Map<Long, ModuleConfiguration> moduleConfigurations) {
        logger.debug("start init");
        // With a null or empty map, nothing is loaded and no file is deleted.
        if (MapUtils.isEmpty(moduleConfigurations)) {
            return;
        }
        logger.debug("load from folder: {}", directoryDataCommand);
        if (!folder.exists()) {
            logger.warn("folder not exist {}", directoryDataCommand);
            return;
        }
        File[] arrFile = folder.listFiles();
        if (arrFile == null || arrFile.length == 0) {
            logger.info("folder empty: {}", directoryDataCommand);
            return;
        }
        for (File f : arrFile) {
            // Each DB is a pair of .idx and .dat files, and only the .idx name drives this loop.
            if (f.getName().endsWith("idx")) {
                String fileName = FilenameUtils.removeExtension(f.getName());
                // A name that is not a number parses to 0, so its files are kept only if
                // configuration 0 is present.
                long cfgId = NumberUtils.toLong(fileName);
                ModuleConfiguration cfg = moduleConfigurations.get(cfgId);
                if (cfg == null) {
                    // Files of an unknown configuration are deleted together with the .dat file of
                    // the same name.
                    FileUtils.deleteQuietly(f);
                    FileUtils.deleteQuietly(new File(f.getParentFile(), fileName + ".dat"));
                } else {
                    try {
                        // A failure for one configuration is logged and the loop moves on to the
                        // next file.
                        getDBPrivateSync(cfgId);
                    } catch (Exception e) {
                        logger.error(ValueUtils.getStackTraceAsString(e));
                    }
                }
            }
        }
        logger.debug("stop init");
    }

    /**
     * Central access path: takes the cached holder or creates one, then opens it.
     */
    private DBHolder getDB(long id) {
        DBHolder db = dbMap.get(id);
        if (db == null) {
            try {
                db = getDBPrivateSync(id);
            } catch (Exception e) {
                throw new RepositoryException("get error", e);
            }
        }
        try {
            // open is called on every access, cached holders included, and any failure is wrapped
            // in RepositoryException.
            db.getCommandDB().open();
        } catch (Exception e) {
            throw new RepositoryException("get error", e);
        }
        return db;
    }

    /**
     * Inner class, so it shares the outer folder and the services that fromByte needs.
     */
    private class DBHolder {
        private final DB<Command> commandDB;
        private final long cfgId;

        public DBHolder(long cfgId) {
            this.cfgId = cfgId;
            // The arguments are: name, codec, position as the id, realTimeCreated as the date, and
            // an 8-byte value per record made from the execution context id, or -1 when there is
            // none.
            this.commandDB = new DB<>(folder, String.valueOf(cfgId), DB_VER,
                    this::fromByte, (ver, c) -> toByte(ver, c),
                    Command::getPosition, Command::setPosition,
                    this::getDate, this::setDate,
                    ver -> 8,
                    (ver, data) -> List.of(ValueUtils.bytesToValue(ValueType.LONG, data)),
                    (ver, list) -> ValueUtils.valueToBytes(ValueType.LONG, list.get(0)),
                    (ver, c) -> c.getExecutionContext() != null ? List.of(c.getExecutionContext().getId()) : List.of(-1L));
        }

        public DB<Command> getCommandDB() {
            return commandDB;
        }

        public long getCfgId() {
            return cfgId;
        }

        /**
         * The layout is fixed fields, then an action count with the actions. Enum values are
         * stored by ordinal, so reordering CommandType, ActionType, MessageType or ValueType
         * changes the meaning of records already saved.
         */
        private byte[] toByte(Integer ver, Command c) {
            try {
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                     DataOutputStream dos = new DataOutputStream(baos)) {
                    // This field order must match the read order in fromByte exactly.
                    dos.writeLong(c.getConfiguration().getId());
                    dos.writeLong(c.getPosition());
                    dos.writeInt(c.getType().ordinal());
                    dos.writeLong(c.getExecutionContext() != null ? c.getExecutionContext().getId() : -1L);
                    dos.writeLong(c.getParentModuleConfiguration() != null ? c.getParentModuleConfiguration().getId() : -1L);
                    dos.writeLong(c.getParentPosition() != null ? c.getParentPosition() : -1L);
                    dos.writeLong(c.getReject() != null ? c.getReject().getTime() : -1L);
                    // A null text is stored as an empty string. writeUTF throws
                    // UTFDataFormatException above 65535 encoded bytes, which ends in the catch
                    // below.
                    dos.writeUTF(StringUtils.defaultString(c.getRejectText()));
                    dos.writeInt(c.getMaxWorkInterval());
                    dos.writeLong(c.getVersion().getTime());
                    dos.writeLong(c.getCreated().getTime());
                    dos.writeLong(c.getRealTimeCreated().getTime());

                    // Actions go to a separate buffer, so a failure midway writes no partial
                    // action data into the record.
                    try (ByteArrayOutputStream actionsBaos = new ByteArrayOutputStream();
                         DataOutputStream actionsDos = new DataOutputStream(actionsBaos)) {
                        // The actions are copied before iteration, so the count written matches
                        // the elements written.
                        ArrayList<ProcessAction> processActions = new ArrayList<>(c.getProcessActions());
                        actionsDos.writeInt(processActions.size());
                        for (ProcessAction action : processActions) {
                            actionsDos.writeInt(action.getActionType().ordinal());
                            actionsDos.writeLong(action.getVersion().getTime());
                            actionsDos.writeLong(action.getCreated().getTime());
                            List<ProcessActionMessage> dataList = new ArrayList<>(action.getDataList());
                            actionsDos.writeInt(dataList.size());
                            for (ProcessActionMessage m : dataList) {
                                actionsDos.writeInt(m.getMessageType().ordinal());
                                actionsDos.writeInt(m.getType().ordinal());
                                if (m.getData() == null) {
                                    // Serializes the message payload into data when it is still
                                    // empty.
                                    m.prepareForSaveInDB();
                                }
                                if (m.getData() != null) {
                                    actionsDos.writeInt(m.getData().length);
                                    actionsDos.write(m.getData());
                                } else {
                                    // A missing payload is stored as length 0 and read back as an
                                    // empty array.
                                    actionsDos.writeInt(0);
                                }
                                actionsDos.writeLong(m.getVersion().getTime());
                                actionsDos.writeLong(m.getCreated().getTime());
                            }
                        }
                        actionsDos.flush();
                        actionsBaos.flush();
                        dos.write(actionsBaos.toByteArray());
                    } catch (Exception e) {
                        logger.warn("error while save command data {}", c, e);
                        // After a failure, a count of 0 stands in for the actions, so the record
                        // still decodes, as a command without actions.
                        dos.writeInt(0);
                    }

                    dos.flush();
                    baos.flush();
                    return baos.toByteArray();
                }
            } catch (IOException e) {
                logger.warn("error while save command {}", c, e);
                logger.error("error", e);
                // On an I/O failure the record bytes are null.
                return null;
            }
        }

        /**
         * Returns null when the configuration cannot be resolved or when the bytes end early.
         */
        private Command fromByte(Integer ver, byte[] bytes) {
            Command command = new Command();
            try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
                DataInputStream dis = new DataInputStream(bais);
                long cfgId = dis.readLong();
                // The holder's own configuration id is tried first, and the stored id only if it
                // differs.
                Optional<ModuleConfiguration> optCfg = moduleConfigurationService.findOneDAO(this.cfgId);
                if (optCfg.isEmpty() && this.cfgId != cfgId) {
                    optCfg = moduleConfigurationService.findOneDAO(cfgId);
                }
                if (optCfg.isEmpty()) {
                    return null;
                }
                command.setConfiguration(optCfg.get());
                command.setPosition(dis.readLong());
                // The stored ordinal indexes the current enum constants.
                command.setType(CommandType.values()[dis.readInt()]);
                long executionContextId = dis.readLong();
                if (executionContextId != -1) {
                    Optional<ExecutionContext> optEc = executionContextService.findOneDAO(executionContextId);
                    ExecutionContext ec = optEc.orElse(null);
                    // A context belonging to another configuration is discarded.
                    if (ec != null && ec.getConfiguration() != null && ec.getConfiguration().getId() != this.cfgId) {
                        ec = null;
                    }
                    if (ec == null) {
                        // Falls back to the first execution context of the command's
                        // configuration. If there is none, the context stays null.
                        Optional<IModuleConfigurationBean> optionalModuleConfigurationBean = processor.getModuleConfigurationService().findOne(command.getConfiguration().getId());
                        if (optionalModuleConfigurationBean.isPresent()) {
                            List<IExecutionContextBean> executionContextBeans = processor.getExecutionContextService().find(optionalModuleConfigurationBean.get());
                            if (!executionContextBeans.isEmpty()) {
                                optEc = executionContextService.findOneDAO(executionContextBeans.get(0).getId());
                                ec = optEc.orElse(null);
                            }
                        }
                    }
                    command.setExecutionContext(ec);
                }

                long parentModuleConfigurationId = dis.readLong();
                // The parent position is always read to keep the stream aligned, even when no
                // parent configuration is stored or found.
                long parentPosition = dis.readLong();
                if (parentModuleConfigurationId != -1L) {
                    moduleConfigurationService.findOneDAO(parentModuleConfigurationId).ifPresent(c -> {
                        command.setParentModuleConfiguration(c);
                        command.setParentPosition(parentPosition);
                    });
                }
                long rejectTime = dis.readLong();
                command.setReject(rejectTime != -1L ? new Date(rejectTime) : null);
                String rejectText = dis.readUTF();
                // An empty text becomes null, mirroring the null-to-empty mapping in toByte.
                command.setRejectText(!rejectText.isEmpty() ? rejectText : null);
                command.setMaxWorkInterval(dis.readInt());
                command.setVersion(new Date(dis.readLong()));
                command.setCreated(new Date(dis.readLong()));
                command.setRealTimeCreated(new Date(dis.readLong()));

                int processActionsSize = dis.readInt();
                for (int i = 0; i < processActionsSize; i++) {
                    ProcessAction processAction = new ProcessAction();
                    processAction.setCommand(command);
                    // Positions are not stored; actions and messages are renumbered from 1 in the
                    // order they were saved.
                    processAction.setPosition(i + 1L);
                    processAction.setActionType(ActionType.values()[dis.readInt()]);
                    processAction.setVersion(new Date(dis.readLong()));
                    processAction.setCreated(new Date(dis.readLong()));
                    int dataListSize = dis.readInt();
                    for (int j = 0; j < dataListSize; j++) {
                        ProcessActionMessage processActionMessage = new ProcessActionMessage();
                        processActionMessage.setProcessAction(processAction);
                        processActionMessage.setPosition(j + 1L);
                        processActionMessage.setMessageType(MessageType.values()[dis.readInt()]);
                        processActionMessage.setType(ValueType.values()[dis.readInt()]);
                        // Reads the length prefix, then exactly that many bytes.
                        processActionMessage.setData(dis.readNBytes(dis.readInt()));
                        processActionMessage.setVersion(new Date(dis.readLong()));
                        processActionMessage.setCreated(new Date(dis.readLong()));
                        processAction.getDataList().add(processActionMessage);
                    }
                    command.getProcessActions().add(processAction);
                }
            } catch (IOException e) {
                // Truncated bytes raise EOFException, and the record decodes to null.
                logger.warn("error while load command {}", command, e);
                return null;
            }
            return command;
        }

        /**
         * The DB date key is realTimeCreated in milliseconds; findByDateInRange filters on it.
         */
        private Long getDate(Command obj) {
            return obj.getRealTimeCreated().getTime();
        }

        private void setDate(Command obj, Long date) {
            obj.setRealTimeCreated(new Date(date));
        }
    }

    private DBHolder getDBPrivateSync(long id) {
        // computeIfAbsent on the ConcurrentHashMap creates at most one holder per id, even with
        // concurrent callers.
        return dbMap.computeIfAbsent(id, key -> {
            long cfgId = (long) key;
            return new DBHolder(cfgId);
        });
    }

    @Override
    public void sync(Map<ModuleConfiguration, List<Command>> commands) {
        if (MapUtils.isEmpty(commands)) {
            return;
        }
        logger.debug("start close");
        List<Throwable> errors = new ArrayList<>();
        commands.forEach((id, list) -> {
            try {
                // getDB opens the DB, so the removal below works on an opened DB.
                DBHolder db = getDB(id.getId());
                if (CollectionUtils.isEmpty(list)) {
                    db.getCommandDB().removeDB();
                    // The entry is dropped so a later getDB builds a new holder.
                    dbMap.remove(id.getId());
                    return;
                }
                // The whole list is handed to save in one call per configuration.
                db.getCommandDB().save(list);
            } catch (Throwable e) {
                logger.error(ValueUtils.getStackTraceAsString(e));
                errors.add(e);
            }
        });
        logger.debug("stop close");
        // Every configuration is tried first; then a failure is reported, so the caller keeps
        // the commands for the next sync.
        if (!errors.isEmpty()) {
            throw new RepositoryException("sync", errors.get(0));
        }
    }

    @Override
    public void stop() {
        // Each close failure is logged, and the remaining holders are still closed.
        dbMap.forEach((id, db) -> {
            try {
                db.getCommandDB().close();
            } catch (Throwable e) {
                logger.error(ValueUtils.getStackTraceAsString(e));
            }
        });
        // Later access through getDB creates and opens new holders.
        dbMap.clear();
    }

    @Override
    public void reopenDB() {
        // Holders stay in the map. If open fails, the error is logged, and the next getDB tries
        // open again.
        dbMap.forEach((id, db) -> {
            try {
                db.getCommandDB().close();
                db.getCommandDB().open();
            } catch (Throwable e) {
                logger.error("error", e);
            }
        });
    }

}
