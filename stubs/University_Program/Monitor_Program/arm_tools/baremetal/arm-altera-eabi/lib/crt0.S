/* Start-up code of the ARM toolchain stand-in (arm-altera-eabi-gcc) for semihosted C programs.
   Debian's newlib start-up code is Thumb code; the program runs programs from an ARM-mode
   entry, so this _start, in ARM mode, takes its place: it sets the stack to __cs3_stack, clears
   .bss, opens the semihosting handles, runs the constructors and main, and exits with main's
   value. */
        .arm
        .text
        .global _start
        .type   _start, %function
_start:
        ldr     sp, =__cs3_stack
        ldr     r0, =__bss_start__
        ldr     r1, =__bss_end__
        mov     r2, #0
1:      cmp     r0, r1
        strlo   r2, [r0], #4
        blo     1b
        bl      initialise_monitor_handles
        bl      __libc_init_array
        mov     r0, #0
        mov     r1, #0
        bl      main
        bl      exit

/* The C library runs _init and _fini around the constructor and destructor tables. */
        .global _init, _fini
        .type   _init, %function
        .type   _fini, %function
_init:
_fini:
        bx      lr
