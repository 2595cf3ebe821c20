/**
 * Stand-in replacing the outside library ru.seits.utils.fsm, which no registry serves. It holds only
 * the finite-state machine members the core uses.
 */
module ru.seits.utils.fsm {
    exports ru.seits.utils.fsm;
}
