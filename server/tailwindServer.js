// Started by TailwindLspServerDescriptor with the local Node.js: runs the Tailwind CSS language
// server on this process' standard streams.
process.argv.push('--stdio');
require('@tailwindcss/language-server/bin/tailwindcss-language-server');
