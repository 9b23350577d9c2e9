/* Sample program (stand-in data): counts up in r2 for ever. */
        .text
        .global _start
_start: movi    r2, 0
loop:   addi    r2, r2, 1
        br      loop
        .end
