/* Install data of the program: terminal I/O for Nios II C programs through a JTAG UART. The
   program adds this file to the build of a C program whose terminal is a JTAG UART and defines
   _JTAG_UART_BASE, the UART's base address. It gives the C library's write() and read(). */
#include <stddef.h>

#define JTAG_UART_DATA    ((volatile unsigned int *)(_JTAG_UART_BASE))
#define JTAG_UART_CONTROL ((volatile unsigned int *)(_JTAG_UART_BASE + 4))

int write(int fd, const void *buf, size_t len)
{
    const char *p = buf;
    size_t i;
    (void)fd;
    for (i = 0; i < len; ++i)
    {
        while ((*JTAG_UART_CONTROL >> 16) == 0)   /* no space to write */
            ;
        *JTAG_UART_DATA = (unsigned char)p[i];
    }
    return (int)len;
}

int read(int fd, void *buf, size_t len)
{
    char *p = buf;
    size_t i = 0;
    unsigned int data;
    (void)fd;
    while (i < len)
    {
        data = *JTAG_UART_DATA;
        if (data & 0x8000)                        /* a character was read */
        {
            p[i++] = (char)(data & 0xFF);
            if (p[i - 1] == '\n')
                break;
        }
    }
    return (int)i;
}
