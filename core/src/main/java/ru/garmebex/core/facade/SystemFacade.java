package ru.garmebex.core.facade;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.enumeration.ArchType;
import ru.garmebex.remote.api.dto.enumeration.OsType;
import ru.garmebex.remote.api.dto.execution.CommandDTO;
import ru.garmebex.remote.api.dto.execution.ExecutionContextDTO;

/**
 * Системный фасад.
 */
public interface SystemFacade {

    /**
     * Возвращает версию ядра.
     *
     * @return Версия ядра.
     */
    String getSystemVersion();

    /**
     * Возвращает версию api.
     *
     * @return Версия api.
     */
    String getApiVersion();

    /**
     * Возвращает счетчик тактов работы ядра.
     *
     * @return Счетчик тактов работы ядра.
     */
    Long currentTactCounter();

    /**
     * Останавливает ядро.
     *
     * @param timeoutInSeconds Таймаут в секундах.
     */
    void stop(int timeoutInSeconds);

    /**
     * Возвращает количество активных потоков.
     *
     * @return Количество активных потоков.
     */
    Integer countActiveThreads();

    /**
     * Возвращает количество активных потоков, кроме системных и ядра.
     *
     * @return Количество активных потоков.
     */
    Integer countOtherActiveThreads();

    /**
     * Выполняет команду.
     * @param moduleConfiguration Конфигурация модуля.
     * @param executionContext Контекст выполнения или null для контекста по умолчанию.
     * @param commandType Тип команды.
     * @param params Опциональные параметры.
     * @return Команда после выполнения.
     */
    CommandDTO execute(ModuleConfigurationDTO moduleConfiguration, ExecutionContextDTO executionContext, CommandType commandType, List<Object> params);

    /**
     * Проверяет версию перезагрузить ядро если версия новее чем сейчас.
     *
     * @param version Версия ядра.
     * @return Если версия новее то true, иначе false.
     */
    Boolean update(long version) throws IOException;

    /**
     * Возвращает количество используемой памяти в байтах jvm.
     *
     * @return Количество используемой памяти jvm в байтах.
     */
    Long getUsedMemory();

    /**
     * Отправляет сборщику мусора сигнал собрать мусор.
     */
    void freeMemory();

    /**
     * Читает из файла лога N строк.
     *
     * @param lines Количество строк.
     * @return Карта с строками или пустая карта в отсутствии строк.
     */
    Map<String, Long> readLog(Long lines) throws IOException;

    /**
     * Возвращает загрузку cpu ядром.
     *
     * @return Загрузка cpu ядром.
     */
    double getProcessCpuLoad();

    /**
     * Возвращает загрузку cpu системой.
     *
     * @return Загрузка cpu системой.
     */
    double getSystemCpuLoad();

    /**
     * Возвращает тип ос.
     *
     * @return Тип ос.
     */
    OsType getOs();

    /**
     * Возвращает тип архитектуры процессора.
     *
     * @return Архитектура.
     */
    ArchType getArch();

    /**
     * Создает файл на uploadDataApi.
     *
     * @param name ИМЯ ФАЙЛА С РАСШИРЕНИЕМ без пути к файлу.
     * @param type Тип файла по правилам mime.
     * @return Хендлер(id), на созданный файл или null при ошибке.
     */
    Long processingFileCreate(String name, String type);

    /**
     * Загружает файл на uploadDataApi.
     *
     * @param file Файл.
     * @return Хендлер(id), на созданный файл или null при ошибке.
     */
    Long processingFilePut(File file);

    /**
     * Добавляет данные  в файл на фасаде.
     *
     * @param id ИД файла на фасаде.
     * @param data Данные.
     * @return true если удачно добавлены данные и false если не удалось добавить данные.
     */
    boolean processingFileAppend(long id, byte[] data);

    /**
     * Читает данные с uploadDataApi.
     *
     * @param id Id файла с данными.
     * @param begin Начало.
     * @param end Конец.
     * @return Данные или null если данных нет.
     */
    byte[] processingFileRead(long id, long begin, int end);

    /**
     * Возвращает размер файла с uploadDataApi.
     *
     * @param id Id файла на uploadDataApi.
     * @return Размер файла или -1 если файла не существует, 0 если файл существует но пуст.
     */
    long processingFileSize(long id);

    /**
     * Удаляет файл из системы uploadDataApi.
     *
     * @param id Id файла на uploadDataApi.
     * @return true если файл удален(либо и так отсутствовал) и false если не удалось удалить файл.
     */
    boolean processingFileDelete(long id);

    /**
     * Возвращает файл из uploadDataApi.
     *
     * @param id Id файла из uploadDataApi.
     * @return Файл или пустой Optional.
     */
    Optional<File> processingFileGet(long id);

    /**
     * Пытается получить объект из строки по указанному типу. Проверка типа не производится.
     * @param valueType Тип значения.
     * @param value Строковое значение переменной.
     * @return Если значние не заполнено то null, если приведение типа не удалось то ошибка.
     */
    Object valueUtilsCreateObjectVariableFromString(ValueType valueType, String value);

    /**
     * Получаем строковое значение переменной которое содержит тип данных сериализованный в строку.
     * Если значние не заполнено то null.
     * @param value Значение.
     * @return Строковое значение переменной с типом.
     */
    String valueUtilsToString(IValue value);
}
