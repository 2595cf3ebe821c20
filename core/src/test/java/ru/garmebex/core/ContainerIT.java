/*
 * Integration tests of the container tree through the remote facade: making, finding by name, id
 * and path, renaming and disabling containers; a remove that renames the container and takes its
 * subtree, applications and linking shapes with it; a deep copy that carries the shapes and points
 * them at the copied configurations; and export to a file that imports with the same contents and
 * work-directory files. One TestProgram is shared by all tests, so each test starts from a root
 * container of its own name. Contents are compared through the helpers code and shapes, which
 * print a container as sorted code blocks and sorted shape labels.
 */
package ru.garmebex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.graphics.CircleShapeDTO;
import ru.garmebex.remote.api.dto.graphics.ContainerShapeDTO;
import ru.garmebex.remote.api.dto.graphics.ModuleConfigurationShapeDTO;
import ru.garmebex.remote.api.dto.graphics.ShapeDTO;
import ru.garmebex.remote.api.facade.RmiFacade;

/**
 * The container tree, its soft recursive remove, deep copy, and .smcc export and import,
 * through the remote client.
 */
class ContainerIT {
    /**
     * Two configurations of the sample sum module, one with a variable, two contexts where "run"
     * names "next" as an nECs target, and a source with a number filter; the tests run it both in
     * a container and in its child so copy and export have nested contents to carry.
     */
    static final String PROGRAM = """
            cfg module="sum" name="adder" desc="adds";
            var name="count" type="LONG" value="4";
            ec name="next";
            ec name="run" nECs="{adder::next}";
            cs srcType="STATIC_VALUE" type="STRING" value="x";
            sf type="NUMBER" fieldName="n" min=1.0 max=2.0;
            cfg module="sum" name="other";
            """;

    private static TestProgram program;
    private static RmiFacade facade;

    @BeforeAll
    static void start() throws Exception {
        program = new TestProgram();
        program.start();
        facade = program.client();
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    /**
     * A null parent makes a root container.
     */
    private static ContainerDTO create(ContainerDTO parent, String name) {
        return facade.containerFacadeCreate(new ContainerDTO(null, parent, name, true, null));
    }

    /**
     * Sorted, so comparisons do not depend on the order the facade returns containers in.
     */
    private static List<String> names(List<ContainerDTO> containers) {
        return containers.stream().map(ContainerDTO::getName).sorted().collect(Collectors.toList());
    }

    private static ShapeDTO circle(ContainerDTO container, String name) {
        // Position, size and colour are arbitrary; only the name and the container matter for the
        // comparisons made through shapes.
        return facade.shapeFacadeCreate(new CircleShapeDTO(null, name, container, null, new Point(1, 2), new Point(10, 10),
                new Point(0, 0), Color.RED, 1.0, null, null, null, "text", true));
    }

    /**
     * The shapes of a container, by kind and name, with the name of what a linked shape shows.
     */
    private static List<String> shapes(ContainerDTO container) {
        // The class name keeps a circle apart from a linked shape of the same name, and the added
        // configuration name lets copies be compared even though the linked configuration there
        // has another id.
        return facade.shapeFacadeFind(container).stream().map(s -> s.getClass().getSimpleName() + " " + s.getName()
                        + (s instanceof ModuleConfigurationShapeDTO ? " " + ((ModuleConfigurationShapeDTO) s).getModuleConfigurationDTO().getName() : ""))
                .sorted().collect(Collectors.toList());
    }

    /**
     * The printed code of a container, one block per object in a fixed order.
     */
    private static List<String> code(ContainerDTO container) {
        // Blocks are split at blank lines, stripped and sorted, so two containers compare equal
        // when they print the same objects, whatever the block order or surrounding whitespace.
        return Arrays.stream(facade.codeFacadeGetCode(container, true).split("\n\n")).map(String::strip).sorted().collect(Collectors.toList());
    }

    @Test
    void treeIsCreatedFoundRenamedAndNamed() {
        ContainerDTO root = create(null, "tree");
        ContainerDTO child = create(root, "child");
        ContainerDTO leaf = create(child, "leaf");
        assertTrue(names(facade.containerFacadeGetAllRoot()).contains("tree"));
        assertEquals(root.getId(), facade.containerFacadeFind("tree").getId());
        assertEquals("leaf", facade.containerFacadeFind(leaf.getId()).getName());
        assertEquals(List.of("child"), names(facade.containerFacadeFindChilds(root)));
        // With a null base the path runs from the root, joined with dots; with an ancestor as base
        // it starts below that ancestor, as the next line shows.
        assertEquals("tree.child.leaf", facade.containerFacadeGetPathName(leaf, null));
        assertEquals("child.leaf", facade.containerFacadeGetPathName(leaf, root));
        // findByPath reads the path the same way getPathName writes it: relative to the given
        // container, or from the roots when that is null.
        assertEquals(leaf.getId(), facade.containerFacadeFindByPath("child.leaf", root).getId());
        assertEquals(leaf.getId(), facade.containerFacadeFindByPath("tree.child.leaf", null).getId());
        assertThrows(NotFindException.class, () -> facade.containerFacadeFind("child"), "find by name looks at roots only");
        assertThrows(ArgumentException.class, () -> create(root, "child"), "names are unique among siblings");
        assertThrows(ArgumentException.class, () -> create(null, "tree"), "and among root containers");

        // Name and enable flag change in one update call, and the new name shows at once in the
        // path of the descendant below.
        child.setName("renamed");
        child.setEnable(false);
        ContainerDTO updated = facade.containerFacadeUpdate(child);
        assertEquals(false, updated.getEnable());
        assertEquals("tree.renamed.leaf", facade.containerFacadeGetPathName(leaf, null));
        // The extension is the one export files use.
        assertEquals("smcc", facade.containerFacadeGetExtension());
    }

    @Test
    void removeIsSoftRecursiveAndCleansUp() {
        ContainerDTO root = create(null, "removal");
        ContainerDTO child = create(root, "child");
        // The program makes an application and a child "leaf" inside "child", so the checks below
        // can show that remove reaches them.
        facade.codeFacadeExecuteCommands("app name=\"Doomed\";\ncontainer name=\"leaf\";\n", child);
        ContainerDTO leaf = facade.containerFacadeFindChilds(child).get(0);
        circle(child, "inside");
        // The container shape lives in root but links to child, so it is outside the removed
        // subtree and still has to go.
        facade.shapeFacadeCreate(new ContainerShapeDTO(null, "link", root, null, new Point(1, 2), new Point(10, 10),
                new Point(0, 0), Color.RED, 1.0, null, null, null, 10, 10, null, child));

        ContainerDTO removed = facade.containerFacadeRemove(child);
        assertTrue(removed.getName().startsWith("child-"), "a removed container gives up its name: " + removed.getName());
        assertEquals(List.of(), facade.containerFacadeFindChilds(root));
        assertThrows(NotFindException.class, () -> facade.containerFacadeFind(leaf.getId()));
        assertThrows(NotFindException.class, () -> facade.applicationFacadeFindByName("Doomed"));
        assertEquals(List.of(), facade.shapeFacadeFind(root), "the shape linked to the removed container goes too");
        // The name freed by the removal can be used again at once under the same parent.
        assertEquals("child", create(root, "child").getName());
    }

    @Test
    void copyIsDeepAndTakesTheShapes() {
        ContainerDTO root = create(null, "copied");
        ContainerDTO source = create(root, "source");
        // source gets the program and an inner container, and inner gets the program too, so the
        // copy has to go two levels deep.
        facade.codeFacadeExecuteCommands(PROGRAM + "container name=\"inner\";\n", source);
        ContainerDTO inner = facade.containerFacadeFindChilds(source).get(0);
        facade.codeFacadeExecuteCommands(PROGRAM, inner);
        ModuleConfigurationDTO adder = facade.moduleConfigurationFacadeFind(inner, "adder");
        circle(inner, "circle");
        facade.shapeFacadeCreate(new ModuleConfigurationShapeDTO(null, "cfg", inner, null, new Point(1, 2), new Point(10, 10),
                new Point(0, 0), Color.RED, 1.0, null, null, null, 10, 10, null, adder));

        // A copy into the parent that already holds "source" gets "-1" added to its name.
        ContainerDTO copy = facade.containerFacadeCopy(source, root);
        assertEquals("source-1", copy.getName());
        // Printed code has no ids, so equal code means the copy has the same objects, values and
        // links.
        assertEquals(code(source), code(copy));
        ContainerDTO innerCopy = facade.containerFacadeFindChilds(copy).get(0);
        assertEquals(code(inner), code(innerCopy));
        assertEquals(shapes(inner), shapes(innerCopy));
        ModuleConfigurationShapeDTO linked = (ModuleConfigurationShapeDTO) facade.shapeFacadeFind(innerCopy).stream()
                .filter(s -> s instanceof ModuleConfigurationShapeDTO).findFirst().orElseThrow();
        // The copied shape must point to the new configuration, not to the one in the original
        // inner container.
        assertNotEquals(adder.getId(), linked.getModuleConfigurationDTO().getId(), "the copied shape shows the copied configuration");
        // The configuration it points to lives in the copied inner container, so the link was
        // moved into the copy.
        assertEquals(innerCopy.getId(), facade.moduleConfigurationFacadeFind(linked.getModuleConfigurationDTO().getId()).getContainer().getId());
    }

    @Test
    void copyIntoAGrandchildEndsAndCopiesTheTreeAsItWas() {
        ContainerDTO root = create(null, "deep");
        ContainerDTO grandchild = create(create(root, "q1"), "q2");

        // Copying root into its own grandchild q2 must not copy the new copy again: it copies the
        // tree as it stood before, deep → q1 → q2, with an empty q2 at the bottom.
        ContainerDTO copy = facade.containerFacadeCopy(root, grandchild);
        // The copy sits below the grandchild, so its full path is the grandchild's path plus its
        // own name.
        assertEquals("deep.q1.q2.deep", facade.containerFacadeGetPathName(copy, null));
        assertEquals(List.of("deep"), names(facade.containerFacadeFindChilds(grandchild)));
        assertEquals(List.of("q1"), names(facade.containerFacadeFindChilds(copy)));
        // The path is read relative to the copy, reaching the copied q2, which must have no
        // children.
        ContainerDTO lastCopy = facade.containerFacadeFindByPath("q1.q2", copy);
        assertEquals(List.of(), facade.containerFacadeFindChilds(lastCopy));
    }

    @Test
    void exportedContainerIsImportedWithTheSameContents() throws Exception {
        ContainerDTO source = create(null, "exported");
        facade.codeFacadeExecuteCommands(PROGRAM + "container name=\"inner\";\n", source);
        ContainerDTO inner = facade.containerFacadeFindChilds(source).get(0);
        facade.codeFacadeExecuteCommands(PROGRAM, inner);
        // A file is written into the data folder of the inner adder's work directory, so the
        // import can be checked for carrying work directories as well as objects.
        facade.moduleConfigurationFacadeUploadFileInWorkDirectory(facade.moduleConfigurationFacadeFind(inner, "adder"), "data", "a.txt",
                TestProgram.upload(facade, "kept".getBytes(StandardCharsets.UTF_8)));
        circle(source, "circle");
        facade.shapeFacadeCreate(new ModuleConfigurationShapeDTO(null, "cfg", source, null, new Point(1, 2), new Point(10, 10),
                new Point(0, 0), Color.RED, 1.0, null, null, null, 10, 10, null, facade.moduleConfigurationFacadeFind(source).get(0)));

        // Export returns the id of a processing file that the import call then takes.
        long file = facade.containerFacadeExportContainer(source);
        ContainerDTO parent = create(null, "imports");
        ContainerDTO imported = facade.containerFacadeImportContainer(parent, file);
        assertEquals(parent.getId(), imported.getParent().getId());
        // The imported container keeps its name, as "imports" has no other child called
        // "exported".
        assertEquals("exported", imported.getName());
        assertEquals(code(source), code(imported));
        ContainerDTO innerImported = facade.containerFacadeFindChilds(imported).get(0);
        assertEquals(code(inner), code(innerImported));
        // The download returns a file id; reading up to 100 bytes from offset 0 gives the whole
        // four-byte content back.
        long data = facade.moduleConfigurationFacadeDownloadFileInWorkDirectory(
                facade.moduleConfigurationFacadeFind(innerImported, "adder"), "data/a.txt");
        assertEquals("kept", new String(facade.systemFacadeProcessingFileRead(data, 0, 100), StandardCharsets.UTF_8),
                "the work directories travel with the container");
        assertEquals(shapes(source), shapes(imported));
        // After the import the export file has a size of -1, which the test takes as the file
        // being released.
        assertEquals(-1, facade.systemFacadeProcessingFileSize(file), "the imported file is let go");
    }
}
