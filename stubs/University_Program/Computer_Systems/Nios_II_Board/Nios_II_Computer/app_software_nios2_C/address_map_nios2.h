/* Memory map of the Nios II Computer (stand-in sample data). */
#define ONCHIP_SRAM_BASE      0xC8000000
#define ONCHIP_SRAM_END       0xC803FFFF
#define JTAG_UART_BASE        0xF8001600
