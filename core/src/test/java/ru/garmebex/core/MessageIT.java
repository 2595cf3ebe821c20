/*
 * Tests messages kept per locale for applications, their settings and modules, through the remote
 * facade. One program and facade are shared by all tests, started once and closed after.
 * application() builds a fresh container, a "sum" configuration and an application with one
 * work-directory setting, so each test owns its own message owner ids. message() builds a
 * MessageDTO with only id, locale and value, and values() pulls the texts out for comparison. The
 * tests show how a locale is chosen: an exact match ignoring case, else "en", else the first
 * message.
 */
package ru.garmebex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.app.ApplicationDTO;
import ru.garmebex.remote.api.dto.app.ApplicationSettingDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationSettingDTO;
import ru.garmebex.remote.api.dto.enumeration.ArchType;
import ru.garmebex.remote.api.dto.enumeration.LoggerType;
import ru.garmebex.remote.api.dto.enumeration.OsType;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionExampleDTO;
import ru.garmebex.remote.api.dto.module.ModuleDefinitionTypeDTO;
import ru.garmebex.remote.api.dto.utils.MessageDTO;
import ru.garmebex.remote.api.enumeration.ApplicationSettingType;
import ru.garmebex.remote.api.enumeration.MsgType;
import ru.garmebex.remote.api.facade.RmiFacade;

/**
 * Messages of applications and modules, read in the caller's locale.
 */
class MessageIT {
    private static TestProgram program;
    private static RmiFacade facade;

    @BeforeAll
    static void start() throws Exception {
        program = new TestProgram().start();
        facade = program.client();
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    @Test
    void applicationMessagesAreKeptAndReadByLocale() {
        ApplicationDTO app = application("described");
        long id = app.getId();
        // Messages are stored under a type and an owner id; the code the created message gets is
        // the same key messageFacadeGetKey gives for that pair.
        MessageDTO en = facade.messageFacadeCreate(MsgType.APPLICATION_DESCRIPTION, id, message(null, "en", "Adds numbers"));
        MessageDTO ru = facade.messageFacadeCreate(MsgType.APPLICATION_DESCRIPTION, id, message(null, "ru", "Складывает числа"));
        assertEquals(facade.messageFacadeGetKey(MsgType.APPLICATION_DESCRIPTION, id), en.getCode());
        // "RU" in upper case still finds the "ru" message, so the locale match ignores case.
        assertEquals("Складывает числа", facade.messageFacadeGetApplicationDescription(app, "RU").getValue());

        // Update goes by message id and replaces the value in place.
        facade.messageFacadeUpdate(message(en.getId(), "en", "Sums numbers"));
        assertEquals("Sums numbers", facade.messageFacadeFindOne(en.getId()).getValue());
        assertEquals("Sums numbers", facade.messageFacadeGetApplicationDescription(app, "de").getValue(), "falls back to en");

        // Removing "ru" deletes that message, so only the updated "en" text is left for the
        // application.
        facade.messageFacadeRemove(MsgType.APPLICATION_DESCRIPTION, id, ru);
        assertNull(facade.messageFacadeFindOne(ru.getId()));
        assertEquals(List.of("Sums numbers"), values(facade.messageFacadeGetAllApplicationDescription(app)));

        // The returned list holds the saved messages, which gives the id used to update the "de"
        // licence below.
        MessageDTO licence = facade.messageFacadeCreateOrUpdate(MsgType.APPLICATION_LICENSE, id,
                List.of(message(null, "de", "Lizenz"))).get(0);
        // A message with an id updates the stored one and one without an id is added, so "de" and
        // "fr" both exist.
        facade.messageFacadeCreateOrUpdate(MsgType.APPLICATION_LICENSE, id,
                List.of(message(licence.getId(), "de", "Neue Lizenz"), message(null, "fr", "Licence")));
        // Licence messages of type APPLICATION_LICENSE are what
        // messageFacadeGetApplicationCopyrightAndLicense reads.
        assertEquals("Neue Lizenz", facade.messageFacadeGetApplicationCopyrightAndLicense(app, "ru").getValue(),
                "without en the first message is taken");

        // The setting was saved with the application, so it has an id to own its own description.
        ApplicationSettingDTO setting = app.getSettings().get(0);
        facade.messageFacadeCreate(MsgType.APPLICATION_SETTING_DESCRIPTION, setting.getId(), message(null, "en", "Work folder"));
        assertEquals("Work folder", facade.messageFacadeGetApplicationSettingDescription(setting, "en").getValue());
    }

    @Test
    void createOrUpdateReplacesTheOwnersListAndIgnoresAnEmptyOne() {
        ApplicationDTO app = application("licensed");
        MessageDTO old = facade.messageFacadeCreate(MsgType.APPLICATION_LICENSE, app.getId(), message(null, "en", "Old"));
        // An empty list leaves the owner's messages untouched: "Old" is still there.
        facade.messageFacadeCreateOrUpdate(MsgType.APPLICATION_LICENSE, app.getId(), List.of());
        assertEquals(List.of("Old"), values(facade.messageFacadeGetAllApplicationCopyrightAndLicense(app)));

        // A non-empty list replaces the owner's whole list, so "Old", which is not in it, is
        // deleted.
        facade.messageFacadeCreateOrUpdate(MsgType.APPLICATION_LICENSE, app.getId(), List.of(message(null, "en", "New")));
        assertEquals(List.of("New"), values(facade.messageFacadeGetAllApplicationCopyrightAndLicense(app)));
        assertNull(facade.messageFacadeFindOne(old.getId()), "a message left out is deleted");
    }

    @Test
    void moduleTextsAreReadInTheCallersLocale() throws Exception {
        // The module text carries descriptions in several locales; help has only "de" and "fr",
        // and the licence only "en".
        long fileId = TestProgram.upload(facade, TestProgram.module("""
                <uuid>texts</uuid><provider>java</provider><ver>1.0</ver>
                <copyrightAndLicense><entry><key>en</key><value>Free</value></entry></copyrightAndLicense>
                <defaultSettings><value><name>step</name><type>INTEGER</type><value>1</value>
                  <description><entry><key>en</key><value>Step</value></entry><entry><key>ru</key><value>Шаг</value></entry></description>
                </value></defaultSettings>
                <description><entry><key>ru</key><value>Сумма</value></entry><entry><key>en</key><value>Sum</value></entry></description>
                <help><entry><key>de</key><value>Hilfe</value></entry><entry><key>fr</key><value>Aide</value></entry></help>
                <types><type t="add"><description><entry><key>en</key><value>Addition</value></entry></description>
                  <sources><source c="1"><description><entry><key>en</key><value>Numbers</value></entry></description>
                    <elements><element t="VALUE" vt="INTEGER"/></elements></source></sources>
                </type></types>
                <examples><example t="add"><description><entry><key>en</key><value>One</value></entry></description></example></examples>
                """));
        ModuleDefinitionDTO module = facade.moduleDefinitionFacadeLoad("texts", fileId, false);

        // "ru" is found exactly; for "de" the "en" text "Sum" is taken even though "ru" is listed
        // first.
        assertEquals("Сумма", facade.messageFacadeGetModuleDescription(module, "ru").getValue());
        assertEquals("Sum", facade.messageFacadeGetModuleDescription(module, "de").getValue());
        // Help has neither "ru" nor "en", so the first entry, "Hilfe", is returned.
        assertEquals("Hilfe", facade.messageFacadeGetModuleHelp(module, "ru").getValue());
        assertEquals(2, facade.messageFacadeGetAllModuleHelp(module).size());
        assertEquals("Free", facade.messageFacadeGetModuleCopyrightAndLicense(module, "ru").getValue());
        // Setting descriptions are looked up by setting name; a name the module lacks gives null
        // rather than an error.
        assertEquals("Шаг", facade.messageFacadeGetModuleSettingDescription(module, "step", "ru").getValue());
        assertNull(facade.messageFacadeGetModuleSettingDescription(module, "absent", "ru"));

        // The module's default setting becomes a configuration setting that carries the same
        // descriptions, so "en" gives "Step".
        ModuleConfigurationSettingDTO setting = facade.moduleConfigurationSettingFacadeFind(module).get(0);
        assertEquals("Step", facade.messageFacadeGetSettingDescription(setting, "en").getValue());

        ModuleDefinitionTypeDTO type = facade.moduleDefinitionTypeFacadeFind(module).get(0);
        assertEquals("Addition", facade.messageFacadeGetModuleTypeDescription(type, "ru").getValue());
        // A source of the type has its own description, found by its element.
        assertEquals("Numbers", facade.messageFacadeGetModuleTypeElementDescription(type.getSources().get(0), "en").getValue());

        ModuleDefinitionExampleDTO example = facade.moduleDefinitionExampleFacadeFind(module).get(0);
        assertEquals("One", facade.messageFacadeGetModuleExampleDescription(example, "en").getValue());
    }

    private static ApplicationDTO application(String name) {
        ContainerDTO container = facade.containerFacadeCreate(new ContainerDTO(null, null, name, true, null));
        ModuleConfigurationDTO configuration = facade.moduleConfigurationFacadeCreate(new ModuleConfigurationDTO(null, container,
                null, new ModuleDefinitionDTO("sum"), "adder", null, 0L, 100L, 100L, false, LoggerType.INHERITED, false, true,
                null, null, null));
        ApplicationSettingDTO setting = new ApplicationSettingDTO(null, "folder", ApplicationSettingType.WORK_DIRECTORY,
                null, null, configuration, false, true, null);
        // The application is created with its one setting; the returned DTO lists it with an id,
        // which the first test reads through getSettings().
        return facade.applicationFacadeCreate(new ApplicationDTO(null, container, null, name, "1.0", OsType.ANY, ArchType.ANY,
                "Test", null, null, null, null, null, null, null, null, null, null, List.of(setting),
                true, false, null, true, null, null));
    }

    private static MessageDTO message(Long id, String locale, String value) {
        // Only id, locale and value are set; a null id means a new message, an id means an update
        // of that message.
        return new MessageDTO(id, null, locale, value, null);
    }

    private static List<String> values(List<MessageDTO> messages) {
        return messages.stream().map(MessageDTO::getValue).collect(Collectors.toList());
    }
}
