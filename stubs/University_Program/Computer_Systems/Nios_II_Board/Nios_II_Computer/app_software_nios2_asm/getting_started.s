/* Sample program (stand-in data): counts up in r2 for ever. The instructions are given as
   .word words, as the stand-in assembler reads only those; a real assembler takes them alike. */
        .text
        .global _start
_start: .word   0x00800004              /* movi r2, 0 */
loop:   .word   0x10800044              /* addi r2, r2, 1 */
        .word   0x003FFE06              /* br loop */
        .end
