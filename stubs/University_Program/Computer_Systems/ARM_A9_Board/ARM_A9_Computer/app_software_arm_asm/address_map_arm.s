/* Memory map of the ARM A9 Computer (stand-in sample data). */
        .equ    DDR_BASE, 0x00000000
        .equ    DDR_END, 0x3FFFFFFF
        .equ    A9_ONCHIP_BASE, 0xFFFF0000
        .equ    A9_ONCHIP_END, 0xFFFFFFFF
