/* Linker script for Nios II C programs. Install data of the program: the build defines
   nasys_program_mem, nasys_data_mem and nasys_stack_top (the initial stack pointer) with
   --defsym, and places .reset and .exceptions with --section-start. */
ENTRY(_start)
SECTIONS
{
    .reset : { KEEP(*(.reset)) }
    .exceptions : { KEEP(*(.exceptions)) }
    .text nasys_program_mem : { KEEP(*(.init)) *(.text .text.*) KEEP(*(.fini)) }
    .rodata : { *(.rodata .rodata.*) }
    .data (nasys_data_mem > . ? nasys_data_mem : .) : { *(.data .data.*) *(.sdata .sdata.*) }
    .bss : { __bss_start = .; *(.sbss .sbss.* .bss .bss.* COMMON) __bss_end = .; }
    _end = .; end = .;
    __alt_stack_pointer = nasys_stack_top;
}
