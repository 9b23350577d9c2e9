/* Memory map of the Nios II Computer (stand-in sample data). */
        .equ    ONCHIP_SRAM_BASE, 0xC8000000
        .equ    ONCHIP_SRAM_END, 0xC803FFFF
        .equ    JTAG_UART_BASE, 0xF8001600
