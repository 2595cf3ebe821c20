/*
 * Exercises the shape service of a separately started program through its RMI client, with one
 * program shared by both tests. The first test fills a new diagram container with an application,
 * a sub-container and a module configuration by script. It creates one shape of each kind there,
 * then checks finding, updating, removing and cache cleaning. The second test checks the bulk
 * update that replaces the whole shape list of one container, or of the root when the container is
 * null. Each test makes its own container, so neither sees the other's shapes.
 */
package ru.garmebex.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.remote.api.dto.ContainerDTO;
import ru.garmebex.remote.api.dto.app.ApplicationDTO;
import ru.garmebex.remote.api.dto.cfg.ModuleConfigurationDTO;
import ru.garmebex.remote.api.dto.graphics.ApplicationShapeDTO;
import ru.garmebex.remote.api.dto.graphics.CircleShapeDTO;
import ru.garmebex.remote.api.dto.graphics.ContainerShapeDTO;
import ru.garmebex.remote.api.dto.graphics.FileShapeDTO;
import ru.garmebex.remote.api.dto.graphics.LineShapeDTO;
import ru.garmebex.remote.api.dto.graphics.ModuleConfigurationShapeDTO;
import ru.garmebex.remote.api.dto.graphics.RectangleShapeDTO;
import ru.garmebex.remote.api.dto.graphics.RhombusShapeDTO;
import ru.garmebex.remote.api.dto.graphics.ShapeDTO;
import ru.garmebex.remote.api.dto.graphics.TextShapeDTO;
import ru.garmebex.remote.api.facade.RmiFacade;

/**
 * Diagram shapes of every kind, through the remote client.
 */
class ShapeIT {
    /**
     * Every shape starts at the same point, size and offset; the update loop later moves them all
     * to (7, 8).
     */
    static final Point POINT = new Point(1, 2);
    static final Point SIZE = new Point(30, 40);
    static final Point OFFSET = new Point(0, 0);

    /**
     * Started once in start and closed in stop; every call in the tests goes through facade, the
     * client of this program.
     */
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
     * Sorting makes the assertions independent of the order in which the program returns shapes.
     */
    private static List<String> names(List<ShapeDTO> shapes) {
        return shapes.stream().map(ShapeDTO::getName).sorted().collect(Collectors.toList());
    }

    /**
     * Each call builds a new circle DTO that is not yet stored, with no id, so one helper serves
     * every test; a null container is used for a root shape.
     */
    private static CircleShapeDTO circle(ContainerDTO container, String name) {
        return new CircleShapeDTO(null, name, container, null, POINT, SIZE, OFFSET, Color.RED, 1.0, null, null, null, "c", true);
    }

    @Test
    void shapesOfEveryKindAreCreatedUpdatedFoundAndRemoved() {
        // The script runs inside the new diagram, so each finder below returns exactly one entry
        // and get(0) picks what the script made.
        ContainerDTO diagram = facade.containerFacadeCreate(new ContainerDTO(null, null, "diagram", true, null));
        facade.codeFacadeExecuteCommands("app name=\"Shown\";\ncontainer name=\"sub\";\ncfg module=\"sum\" name=\"cfg\";\n", diagram);
        ContainerDTO sub = facade.containerFacadeFindChilds(diagram).get(0);
        ApplicationDTO application = facade.applicationFacadeFind(diagram).get(0);
        ModuleConfigurationDTO cfg = facade.moduleConfigurationFacadeFind(diagram).get(0);
        // Read before any shape exists, so the later check proves that creating shapes moves the
        // container's change mark forward.
        Long before = facade.shapeFacadeGetContainerLastChange(diagram);

        // The text shape is created first because the line shape below names its id as parent.
        TextShapeDTO text = (TextShapeDTO) facade.shapeFacadeCreate(
                new TextShapeDTO(null, "text", diagram, null, POINT, SIZE, OFFSET, Color.RED, 1.0, "d", null, null, "t", 12));
        // created holds the DTOs returned by create, which carry the ids, in list order: 0 text, 1
        // line, 2 circle, 3 rectangle, 4 rhombus, 5 file, 6 container, 7 application, 8
        // configuration.
        List<ShapeDTO> created = new ArrayList<>(List.of(text));
        for (ShapeDTO shape : List.of(
                new LineShapeDTO(null, "line", diagram, text.getId(), POINT, SIZE, OFFSET, Color.RED, 1.0, "d", null, null, new Point(5, 6), "t", true, false),
                circle(diagram, "circle"),
                new RectangleShapeDTO(null, "rectangle", diagram, null, POINT, SIZE, OFFSET, Color.RED, 1.0, "d", null, null, "t", true, new byte[]{1}),
                new RhombusShapeDTO(null, "rhombus", diagram, null, POINT, SIZE, OFFSET, Color.RED, 1.0, "d", null, null, "t", false),
                new FileShapeDTO(null, "file", diagram, null, POINT, SIZE, OFFSET, Color.RED, 1.0, "d", null, null, "file", new byte[]{1, 2}),
                new ContainerShapeDTO(null, "container", diagram, null, POINT, SIZE, OFFSET, Color.RED, 1.0, "d", null, null, 10, 10, null, sub),
                new ApplicationShapeDTO(null, "application", diagram, null, POINT, SIZE, OFFSET, Color.RED, 1.0, "d", null, null, 10, 10, null, application),
                new ModuleConfigurationShapeDTO(null, "configuration", diagram, null, POINT, SIZE, OFFSET, Color.RED, 1.0, "d", null, null, 10, 10, null, cfg))) {
            created.add(facade.shapeFacadeCreate(shape));
        }
        assertEquals(List.of("application", "circle", "configuration", "container", "file", "line", "rectangle", "rhombus", "text"),
                names(facade.shapeFacadeFind(diagram)));
        assertEquals(text.getId(), facade.shapeFacadeFind(created.get(1).getId()).getParentId());
        // Indexes 6 to 8 are the shapes that point at the sub-container, application and
        // configuration; ids are compared rather than whole objects.
        assertEquals(sub.getId(), ((ContainerShapeDTO) facade.shapeFacadeFind(created.get(6).getId())).getContainerDTO().getId());
        assertEquals(application.getId(), ((ApplicationShapeDTO) facade.shapeFacadeFind(created.get(7).getId())).getApplicationDTO().getId());
        assertEquals(cfg.getId(), ((ModuleConfigurationShapeDTO) facade.shapeFacadeFind(created.get(8).getId())).getModuleConfigurationDTO().getId());
        assertTrue(facade.shapeFacadeGetContainerLastChange(diagram) > before);

        // Each shape is updated through the DTO that create returned, so its id picks the stored
        // shape; the shape name is the assertion message that tells which kind failed.
        for (ShapeDTO shape : created) {
            shape.setPoint(new Point(7, 8));
            shape.setColor(Color.BLUE);
            facade.shapeFacadeUpdate(shape);
            ShapeDTO found = facade.shapeFacadeFind(shape.getId());
            assertEquals(new Point(7, 8), found.getPoint(), shape.getName());
            assertEquals(Color.BLUE, found.getColor(), shape.getName());
        }
        // The text DTO already went through the loop, so it still carries point (7, 8) and blue
        // when its own fields are sent.
        text.setFontSize(20);
        text.setText("changed");
        facade.shapeFacadeUpdate(text);
        TextShapeDTO changed = (TextShapeDTO) facade.shapeFacadeFind(text.getId());
        assertEquals(20, changed.getFontSize());
        assertEquals("changed", changed.getText());
        // Index 5 is the file shape.
        FileShapeDTO file = (FileShapeDTO) created.get(5);
        file.setData(new byte[]{3});
        file.setNameFile("other");
        facade.shapeFacadeUpdate(file);
        FileShapeDTO updatedFile = (FileShapeDTO) facade.shapeFacadeFind(file.getId());
        assertArrayEquals(new byte[]{3}, updatedFile.getData());
        assertEquals("other", updatedFile.getNameFile());
        assertEquals("file", updatedFile.getName(), "the file name does not replace the shape's name");

        // Index 2 is the circle; once it is removed, finding it by id throws NotFindException
        // rather than returning null.
        facade.shapeFacadeRemove(created.get(2));
        assertThrows(NotFindException.class, () -> facade.shapeFacadeFind(created.get(2).getId()));
        // Nine shapes minus the circle leave 8, and the count must hold when the shapes are read
        // again.
        facade.shapeFacadeCleanCache();
        assertEquals(8, facade.shapeFacadeFind(diagram).size(), "the shapes are read again after the cache is cleaned");
    }

    @Test
    void containerListUpdateCreatesUpdatesAndRemoves() {
        ContainerDTO board = facade.containerFacadeCreate(new ContainerDTO(null, null, "board", true, null));
        ShapeDTO kept = facade.shapeFacadeCreate(circle(board, "kept"));
        facade.shapeFacadeCreate(circle(board, "dropped"));

        kept.setName("renamed");
        // The list is the complete new content of board: kept is matched by its id and renamed,
        // dropped is absent and so removed, and the new circle, built with no container, is
        // created inside board.
        facade.shapeFacadeUpdate(board, List.of(kept, circle(null, "new")));
        assertEquals(List.of("new", "renamed"), names(facade.shapeFacadeFind(board)));
        assertEquals("renamed", facade.shapeFacadeFind(kept.getId()).getName());

        // Without a container the list is that of the root shapes.
        ShapeDTO root = facade.shapeFacadeCreate(circle(null, "root"));
        root.setName("renamedRoot");
        facade.shapeFacadeUpdate(root);
        assertTrue(names(facade.shapeFacadeGetAllRoot()).contains("renamedRoot"));
        // An empty list with a null container removes every root shape, root among them, while
        // board keeps its two shapes.
        facade.shapeFacadeUpdate(null, List.of());
        assertEquals(List.of(), facade.shapeFacadeGetAllRoot());
        assertThrows(NotFindException.class, () -> facade.shapeFacadeFind(root.getId()));
        assertEquals(2, facade.shapeFacadeFind(board).size());
    }
}
