/* Sample program (stand-in data): counts up in R0 for ever. */
        .text
        .global _start
_start: MOV     R0, #0
LOOP:   ADD     R0, R0, #1
        B       LOOP
        .end
