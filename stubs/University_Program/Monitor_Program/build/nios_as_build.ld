/* Linker script for Nios II assembly programs. Install data of the program: the build defines
   nasys_program_mem (start of .text) and nasys_data_mem (start of .data) with --defsym, and
   places .reset and .exceptions with --section-start. */
ENTRY(_start)
SECTIONS
{
    .reset : { KEEP(*(.reset)) }
    .exceptions : { KEEP(*(.exceptions)) }
    .text nasys_program_mem : { *(.text .text.*) }
    .rodata : { *(.rodata .rodata.*) }
    .data (nasys_data_mem > . ? nasys_data_mem : .) : { *(.data .data.*) }
    .bss : { __bss_start = .; *(.bss .bss.* COMMON) __bss_end = .; }
    _end = .;
}
