/* Linker script for semihosted ARM Cortex-A9 C programs (newlib with rdimon). Install data of
   the program: the build defines arm_program_mem, arm_available_mem_size and __cs3_stack (the
   stack top) with --defsym. */
INCLUDE altera-socfpga-hosted-sections.ld
