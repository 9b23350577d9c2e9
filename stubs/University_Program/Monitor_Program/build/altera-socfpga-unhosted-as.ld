/* Linker script for ARM Cortex-A9 assembly programs (no C library). Install data of the
   program: the build defines arm_program_mem (start of .text) and arm_available_mem_size
   with --defsym; other sections, e.g. .vectors, are placed with --section-start. */
ENTRY(_start)
SECTIONS
{
    .vectors : { KEEP(*(.vectors)) }
    .text arm_program_mem : { *(.text .text.*) *(.rodata .rodata.*) }
    .data : { *(.data .data.*) }
    .bss : { __bss_start__ = .; *(.bss .bss.* COMMON) __bss_end__ = .; }
    ASSERT(. - arm_program_mem <= arm_available_mem_size, "program does not fit in the available memory")
}
