/**
 * Stand-in replacing the outside library ru.seits.projects.LinearDB, which no registry serves. It
 * holds only what the core's repositories call: the file record store {@code DB}.
 */
module ru.seits.projects.LinearDB {
    exports ru.seits.projects.lineardb;
}
