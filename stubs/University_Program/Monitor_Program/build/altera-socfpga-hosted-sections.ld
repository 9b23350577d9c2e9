/* Sections shared by altera-socfpga-hosted.ld and altera-socfpga-hosted-with-vectors.ld. */
ENTRY(_start)
SECTIONS
{
    .text arm_program_mem :
    {
        KEEP(*(.init)) *(.text .text.*) KEEP(*(.fini))
        *(.rodata .rodata.*)
        . = ALIGN(4);
        __preinit_array_start = .; KEEP(*(.preinit_array)) __preinit_array_end = .;
        __init_array_start = .; KEEP(*(SORT(.init_array.*))) KEEP(*(.init_array)) __init_array_end = .;
        __fini_array_start = .; KEEP(*(SORT(.fini_array.*))) KEEP(*(.fini_array)) __fini_array_end = .;
    }
    .ARM.extab : { *(.ARM.extab* .gnu.linkonce.armextab.*) }
    .ARM.exidx : { __exidx_start = .; *(.ARM.exidx* .gnu.linkonce.armexidx.*) __exidx_end = .; }
    .data : { *(.data .data.*) }
    .bss : { __bss_start__ = .; *(.bss .bss.* COMMON) . = ALIGN(8); __bss_end__ = .; }
    __end__ = .; end = .;
    __stack = __cs3_stack;
    __heap_limit = __cs3_stack - 0x10000;
    ASSERT(. - arm_program_mem <= arm_available_mem_size, "program does not fit in the available memory")
}
