/*
 * Conversion is by name, so renaming or removing a constant here breaks that mapping.
 */
package ru.garmebex.remote.api.dto.enumeration;

/**
 * Processor architecture a module or an application is built for; ANY fits every architecture.
 * Mirrors the processor's ArchType constant for constant, converted by name.
 */
public enum ArchType {
    ANY, X86, X64, ARM, ARM64
}
